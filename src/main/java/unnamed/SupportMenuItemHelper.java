/*
 * Sets a SupportMenuItem's content description or tooltip text and returns the MenuItem that the
 * call returns, so calls can be chained.
 */
package unnamed;

import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;

public abstract class SupportMenuItemHelper {
    public static MenuItem setContentDescription(SupportMenuItem instance, CharSequence contentDescription) {
        return instance.setContentDescription(contentDescription);
    }

    public static MenuItem setTooltipText(SupportMenuItem instance, CharSequence tooltipText) {
        return instance.setTooltipText(tooltipText);
    }
}
