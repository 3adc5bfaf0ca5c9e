// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The points of one line with how the line is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * A null entry list stays null here, so getEntries returns null, where MPAndroidChart puts an
 * empty list in its place. Sizes are kept as given, not converted from dp to pixels.
 */
public class LineDataSet
{
    private final List<Entry> entries;
    private final String label;
    private int color;
    private float lineWidth;
    private int circleColor;
    private float circleSize;
    private int fillColor;
    private boolean drawFilled;
    private boolean drawValues = true;
    private boolean drawCircles = true;
    private float valueTextSize;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> entries, String label)
    {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getEntries()
    {
        return entries;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setLineWidth(float width)
    {
        lineWidth = width;
    }

    public void setCircleColor(int color)
    {
        circleColor = color;
    }

    public void setCircleSize(float size)
    {
        circleSize = size;
    }

    public void setFillColor(int color)
    {
        fillColor = color;
    }

    public void setDrawFilled(boolean filled)
    {
        drawFilled = filled;
    }

    public void setDrawValues(boolean enabled)
    {
        drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled)
    {
        drawCircles = enabled;
    }

    public void setValueTextSize(float size)
    {
        valueTextSize = size;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency)
    {
        axisDependency = dependency;
    }
}
