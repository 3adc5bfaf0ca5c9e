/*
 * Writes layoutInDisplayCutoutMode on window layout params, a field added in API 28; it takes
 * effect only after the params are applied to a window.
 */
package unnamed;

import android.view.WindowManager;

public abstract class WindowLayoutParamsHelper {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams instance, int layoutInDisplayCutoutMode) {
        instance.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
