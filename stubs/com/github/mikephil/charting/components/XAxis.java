// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The horizontal axis of a chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase
{
    private boolean avoidFirstLastClipping;

    public void setAvoidFirstLastClipping(boolean enabled)
    {
        avoidFirstLastClipping = enabled;
    }
}
