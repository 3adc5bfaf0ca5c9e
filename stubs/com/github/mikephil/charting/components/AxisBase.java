// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// What the x and y axes share: grid lines and the formatter of their labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * The formatter is kept here but is never asked for a label.
 */
public abstract class AxisBase extends ComponentBase
{
    private boolean drawGridLines = true;
    private ValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled)
    {
        drawGridLines = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter)
    {
        valueFormatter = formatter;
    }
}
