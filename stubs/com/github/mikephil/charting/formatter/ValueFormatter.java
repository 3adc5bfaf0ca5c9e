// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// Turns an axis value into the label shown for it.
package com.github.mikephil.charting.formatter;

/**
 * Abstract here; in MPAndroidChart it returns String.valueOf(value).
 */
public abstract class ValueFormatter
{
    public abstract String getFormattedValue(float value);
}
