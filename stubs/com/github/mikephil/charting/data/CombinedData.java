// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The data of a combined chart; only line data is used here.
package com.github.mikephil.charting.data;

public class CombinedData
{
    private LineData lineData;

    public void setData(LineData data)
    {
        lineData = data;
    }

    public LineData getLineData()
    {
        return lineData;
    }
}
