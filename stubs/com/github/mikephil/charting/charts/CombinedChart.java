// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
// A View that keeps the data and the settings given to it; it draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;

/**
 * Only stores what it is given: the touch, drag and scale flags and the draw order change nothing,
 * because the view handles no gestures and draws nothing. The no-data text starts empty here,
 * where MPAndroidChart starts with "No chart data available.".
 */
public class CombinedChart extends View
{
    public enum DrawOrder
    {
        BAR, BUBBLE, LINE, CANDLE, SCATTER
    }

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private Description description = new Description();
    private CombinedData data;
    private String noDataText = "";
    private DrawOrder[] drawOrder = DrawOrder.values();
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;

    public CombinedChart(Context context)
    {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CombinedData getData()
    {
        return data;
    }

    public void setData(CombinedData data)
    {
        this.data = data;
    }

    public void setDescription(Description description)
    {
        this.description = description;
    }

    public Legend getLegend()
    {
        return legend;
    }

    public XAxis getXAxis()
    {
        return xAxis;
    }

    public YAxis getAxisLeft()
    {
        return axisLeft;
    }

    public YAxis getAxisRight()
    {
        return axisRight;
    }

    public void setNoDataText(String text)
    {
        noDataText = text;
    }

    public void setDrawOrder(DrawOrder[] order)
    {
        drawOrder = order;
    }

    public void setDrawGridBackground(boolean enabled)
    {
        drawGridBackground = enabled;
    }

    public void setDrawBarShadow(boolean enabled)
    {
        drawBarShadow = enabled;
    }

    public void setTouchEnabled(boolean enabled)
    {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled)
    {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled)
    {
        scaleEnabled = enabled;
    }

    /**
     * Nothing is drawn, so there is nothing to animate: the chart is only asked to redraw.
     */
    public void animateXY(int durationMillisX, int durationMillisY)
    {
        invalidate();
    }
}
