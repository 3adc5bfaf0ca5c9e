/*
 * Schedules one-shot or repeating work on a Guava ListeningScheduledExecutorService and returns
 * the futures as ScheduledFuture. A repeating task stops if one of its runs throws or if the
 * future is cancelled.
 */
package unnamed;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class ListeningScheduledExecutorHelper {
    /**
     * Runs command once after delay; the future's get then returns null.
     */
    public static ScheduledFuture schedule(ListeningScheduledExecutorService instance, Runnable command, long delay, TimeUnit unit) {
        return instance.schedule(command, delay, unit);
    }

    public static ScheduledFuture schedule(ListeningScheduledExecutorService instance, Callable callable, long delay, TimeUnit unit) {
        return instance.schedule(callable, delay, unit);
    }

    public static ScheduledFuture scheduleAtFixedRate(ListeningScheduledExecutorService instance, Runnable command, long initialDelay, long period, TimeUnit unit) {
        // Period counts from start to start: with initialDelay 0 and period 10, runs start at 0,
        // 10 and 20; a run that lasts longer delays the next one, and runs never overlap.
        return instance.scheduleAtFixedRate(command, initialDelay, period, unit);
    }

    /**
     * Fixed delay: each wait begins after the previous run finishes, and delay is that wait.
     */
    public static ScheduledFuture scheduleWithFixedDelay(ListeningScheduledExecutorService instance, Runnable command, long initialDelay, long delay, TimeUnit unit) {
        return instance.scheduleWithFixedDelay(command, initialDelay, delay, unit);
    }
}
