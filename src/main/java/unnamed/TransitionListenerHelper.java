/*
 * Forwards transition start and end events to a TransitionListener's one-argument
 * onTransitionStart and onTransitionEnd callbacks.
 */
package unnamed;

import androidx.transition.Transition;

public abstract class TransitionListenerHelper {
    public static void notifyTransitionEnd(Transition.TransitionListener listener, Transition transition, boolean isReverse) {
        listener.onTransitionEnd(transition);
    }

    public static void notifyTransitionStart(Transition.TransitionListener listener, Transition transition, boolean isReverse) {
        listener.onTransitionStart(transition);
    }
}
