/*
 * Forwards touch start and stop events to a Slider touch listener, casting slider each time, so
 * other types throw ClassCastException.
 */
package unnamed;

import com.google.android.material.slider.Slider;

public abstract class SliderTouchListeners {
    public static void notifyStartTrackingTouch(Slider.OnSliderTouchListener listener, Object slider) {
        listener.onStartTrackingTouch((Slider) slider);
    }

    public static void notifyStopTrackingTouch(Slider.OnSliderTouchListener listener, Object slider) {
        listener.onStopTrackingTouch((Slider) slider);
    }
}
