// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// The line data sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData
{
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public void addDataSet(LineDataSet dataSet)
    {
        dataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets()
    {
        return dataSets;
    }
}
