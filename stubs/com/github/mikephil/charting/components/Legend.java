// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The legend of a chart.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase
{
}
