// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The description text of a chart.
package com.github.mikephil.charting.components;

/**
 * The text starts empty here, not "Description Label".
 */
public class Description extends ComponentBase
{
    private String text = "";

    public void setText(String text)
    {
        this.text = text;
    }
}
