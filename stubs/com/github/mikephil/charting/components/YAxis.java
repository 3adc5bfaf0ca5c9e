// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// A vertical axis of a chart, left or right.
package com.github.mikephil.charting.components;

/**
 * setStartAtZero only keeps a flag here; MPAndroidChart sets or resets the axis minimum.
 */
public class YAxis extends AxisBase
{
    public enum AxisDependency
    {
        LEFT, RIGHT
    }

    private final AxisDependency side;
    private boolean startAtZero = true;

    public YAxis(AxisDependency side)
    {
        this.side = side;
    }

    public void setStartAtZero(boolean startAtZero)
    {
        this.startAtZero = startAtZero;
    }
}
