/*
 * Submits tasks to a Guava ListeningExecutorService and returns the futures typed as plain Future.
 * A Runnable's future yields null, the overload with result yields result, and a Callable's future
 * yields the callable's return value.
 */
package unnamed;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class ListeningExecutorHelper {
    public static Future submit(ListeningExecutorService instance, Runnable task) {
        return instance.submit(task);
    }

    public static Future submit(ListeningExecutorService instance, Runnable task, Object result) {
        return instance.submit(task, result);
    }

    public static Future submit(ListeningExecutorService instance, Callable task) {
        return instance.submit(task);
    }
}
