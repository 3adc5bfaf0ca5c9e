/*
 * Forwards a value change to a RangeSlider listener after casting slider; a non-RangeSlider throws
 * ClassCastException.
 */
package unnamed;

import com.google.android.material.slider.RangeSlider;

public abstract class RangeSliderChangeListeners {
    public static void notifyValueChange(RangeSlider.OnChangeListener listener, Object slider, float value, boolean fromUser) {
        listener.onValueChange((RangeSlider) slider, value, fromUser);
    }
}
