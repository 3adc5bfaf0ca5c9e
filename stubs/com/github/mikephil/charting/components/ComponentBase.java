// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// What every chart component has: whether it is shown, and its text colour.
package com.github.mikephil.charting.components;

/**
 * Text colour starts at 0 here; MPAndroidChart starts with black.
 */
public abstract class ComponentBase
{
    private boolean enabled = true;
    private int textColor;

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }
}
