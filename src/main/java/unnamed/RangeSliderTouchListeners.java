/*
 * Forwards the start and stop of a touch drag to a RangeSlider touch listener; each call casts
 * slider, so any other type throws ClassCastException.
 */
package unnamed;

import com.google.android.material.slider.RangeSlider;

public abstract class RangeSliderTouchListeners {
    public static void notifyStartTrackingTouch(RangeSlider.OnSliderTouchListener listener, Object slider) {
        listener.onStartTrackingTouch((RangeSlider) slider);
    }

    public static void notifyStopTrackingTouch(RangeSlider.OnSliderTouchListener listener, Object slider) {
        listener.onStopTrackingTouch((RangeSlider) slider);
    }
}
