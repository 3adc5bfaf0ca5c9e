/*
 * Forwards a value change to a Slider listener after casting slider, which throws
 * ClassCastException for other types.
 */
package unnamed;

import com.google.android.material.slider.Slider;

public abstract class SliderChangeListeners {
    public static void notifyValueChange(Slider.OnChangeListener listener, Object slider, float value, boolean fromUser) {
        listener.onValueChange((Slider) slider, value, fromUser);
    }
}
