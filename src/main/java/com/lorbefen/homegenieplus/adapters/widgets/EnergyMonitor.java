/*
 * Shows a home energy monitor module as a list item: counts of operating lights and switched
 * appliances, the present watt load, a kW counter that toggles between the total and today's
 * value, and a line chart of one parameter's history. Parameter changes arrive through update,
 * which debounces them onto the main looper before refresh redraws the numbers. Refresh also
 * refetches the chart statistics, but only when more than two minutes have passed since the last
 * fetch or the timestamp was reset to 0. updateChartView averages the fetched history into up to
 * 21 labelled chart points.
 */
package com.lorbefen.homegenieplus.adapters.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter;
import com.lorbefen.homegenieplus.data.ParameterStatistics;
import com.lorbefen.homegenieplus.data.StatValue;
import com.lorbefen.homegenieplus.fragments.ModuleInfoDialogFragment;
import com.lorbefen.homegenieplus.fragments.ModuleStatisticsFragment;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

public class EnergyMonitor extends ModuleRecyclerViewAdapter.BaseHolder {

    /**
     * 1000 * 60 * 2 = 120000 ms, the minimum gap between two statistics fetches started from
     * refresh.
     */
    private static final long STATS_UPDATE_FREQUENCY = 1000 * 60 * 2; // every 2 minutes

    /**
     * Each numeric view's tag holds the float it last showed, so the next animation starts from
     * that value.
     */
    private final TextView operatingLights;
    private final TextView operatingAppliances;
    private final TextView actualLoad;
    private final TextView actualCounter;
    private final TextView counterTitle;
    private final CombinedChart chartView;

    /**
     * Created lazily on the first EnergyMonitor.* notification; it debounces refreshes onto the
     * main looper.
     */
    private Handler timeoutHandler;

    /**
     * Appended to "EnergyMonitor." to name the parameter whose history is charted.
     */
    private String statsFieldName = "WattLoad";
    private String statsFieldDesc = "Watt Load";
    /**
     * 0 makes the next refresh fetch statistics at once; loadingError and the show*Stats methods
     * set it back to 0 to force a refetch.
     */
    private long lastStatsUpdate = 0;
    /**
     * True only until the first chart draw after it was set, so periodic redraws don't replay the
     * animation.
     */
    private boolean statsAnimate = true;

    private boolean showTotalCounter = true;


    public EnergyMonitor(View itemView) {
        super(itemView);

        // Each tag starts at 0f, so the first value animates up from zero, and the (float) casts
        // in refresh always find a Float.
        operatingLights = itemView.findViewById(R.id.operating_lights);
        operatingLights.setTag(0f);
        operatingAppliances = itemView.findViewById(R.id.operating_appliances);
        operatingAppliances.setTag(0f);
        actualLoad = itemView.findViewById(R.id.actual_load);
        actualLoad.setTag(0f);
        actualCounter = itemView.findViewById(R.id.actual_counter);
        // Each tap flips between the total counter and today's counter and redraws at once.
        actualCounter.setOnClickListener(v -> {
            showTotalCounter = !showTotalCounter;
            refresh();
        });
        actualCounter.setTag(0f);
        counterTitle = itemView.findViewById(R.id.counter_title);
        chartView = itemView.findViewById(R.id.chart);
        setupChartView();

        // The module is read from data when the tap happens, so the dialog follows whatever module
        // the holder is bound to by then.
        itemView.findViewById(R.id.container_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity a = MainActivity.getInstance();
                ModuleStatisticsFragment statsFrag = new ModuleStatisticsFragment();
                statsFrag.setModule(data.module);
                ModuleInfoDialogFragment dlg = new ModuleInfoDialogFragment();
                dlg.setFragment(statsFrag);
                a.showDialog(dlg);
            }
        });

        // Each stat gets an icon on its left, tinted with the theme's accent color.
        operatingLights.setCompoundDrawables(Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_action_bulb, R.attr.colorAccent), null, null, null);
        operatingAppliances.setCompoundDrawables(Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_action_plug, R.attr.colorAccent), null, null, null);
        actualLoad.setCompoundDrawables(Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_symbol_power, R.attr.colorAccent), null, null, null);
        actualCounter.setCompoundDrawables(Util.getTintedDrawableMutate(itemView.getContext(), R.drawable.ic_action_data_usage, R.attr.colorAccent), null, null, null);
    }


    /**
     * The view is inflated with attachToRoot false because RecyclerView adds item views to the
     * parent itself.
     */
    static public EnergyMonitor getHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_energy_monitor, parent, false);
        return new EnergyMonitor(itemView);
    }

    /**
     * Posted with a delay by update; runOnUiThread keeps the view changes on the UI thread.
     */
    private final Runnable refreshCallback = () -> runOnUiThread(this::refresh);

    /**
     * Synchronized because refresh can be entered from the debounced callback, the counter toggle
     * and the server update callback.
     */
    private synchronized void refresh() {

        // A missing parameter or a null value leaves that view and its tag unchanged.
        ModuleParameter p = data.module.getParameter("EnergyMonitor.OperatingLights");
        if (p != null && p.Value != null) {
            Util.animateNumber(operatingLights, "%.0f", (float) operatingLights.getTag(), (float) Module.getDoubleValue(p.Value));
            operatingLights.setTag(Double.valueOf(Module.getDoubleValue(p.Value)).floatValue());
        }

        p = data.module.getParameter("EnergyMonitor.OperatingSwitches");
        if (p != null && p.Value != null) {
            Util.animateNumber(operatingAppliances, "%.0f", (float) operatingAppliances.getTag(), (float) Module.getDoubleValue(p.Value));
            operatingAppliances.setTag(Double.valueOf(Module.getDoubleValue(p.Value)).floatValue());
        }

        p = data.module.getParameter("EnergyMonitor.WattLoad");
        if (p != null && p.Value != null) {
            Util.animateNumber(actualLoad, "%.2f", (float) actualLoad.getTag(), (float) Module.getDoubleValue(p.Value));
            actualLoad.setTag(Double.valueOf(Module.getDoubleValue(p.Value)).floatValue());
        }


        if (showTotalCounter) {
            p = data.module.getParameter("EnergyMonitor.WattCounter");
            if (p != null && p.Value != null) {
                // Watts are scaled to kilowatts: a counter of 12345 is shown as 12.35.
                double value = (Module.getDoubleValue(p.Value) / 1000d);
                Util.animateNumber(actualCounter, "%.2f", (float) actualCounter.getTag(), (float)value);
                actualCounter.setTag(Double.valueOf(value).floatValue());
            }
            counterTitle.setText("kW Counter");
        }
        else {
            p = data.module.getParameter("EnergyMonitor.WattCounter.Today");
            if (p != null && p.Value != null) {
                double value = (Module.getDoubleValue(p.Value) / 1000d);
                Util.animateNumber(actualCounter, "%.2f", (float) actualCounter.getTag(), (float)value);
                actualCounter.setTag(Double.valueOf(value).floatValue());
            }
            counterTitle.setText("kW Today");
        }


        // Example: with lastStatsUpdate 0, the difference is the whole clock value, so the chart
        // is fetched on the first refresh.
        if (System.currentTimeMillis() - lastStatsUpdate > STATS_UPDATE_FREQUENCY) {
            lastStatsUpdate = System.currentTimeMillis();
            updateChartView();
        }
    }
    /**
     * Charts the load history. The timestamp is reset and animation re-enabled, so the refresh
     * call fetches and animates at once.
     */
    private void showLoadStats() {
        lastStatsUpdate = 0;
        statsFieldName = "WattLoad";
        statsFieldDesc = "Watt Load";
        statsAnimate = true;
        refresh();
    }

    /**
     * Same as showLoadStats, but charts the EnergyMonitor.KwCounter history.
     */
    private void showCounterStats() {
        lastStatsUpdate = 0;
        statsFieldName = "KwCounter";
        statsFieldDesc = "kW Counter (cumulative)";
        statsAnimate = true;
        refresh();
    }


    /**
     * Runs once from the constructor, so the description text comes from statsFieldDesc's value at
     * that moment.
     */
    private void setupChartView() {

        int labelc = Util.getThemedColor(itemView.getContext(), R.attr.colorLabel);
        int accentc = Util.getThemedColor(itemView.getContext(), R.attr.colorAccent);

        Description description = new Description();
        description.setText(statsFieldDesc);
        description.setTextColor(accentc);
        chartView.setDescription(description);

        chartView.setBackgroundColor(Color.TRANSPARENT);
        chartView.setDrawGridBackground(false);
        chartView.setDrawBarShadow(false);
        chartView.getLegend().setEnabled(false);

        chartView.setNoDataText(itemView.getContext().getString(R.string.widget_energy_monitor_waiting_data));

        YAxis leftAxis = chartView.getAxisLeft();
        // The y range follows the data instead of starting at zero, so small swings in load stay
        // visible.
        leftAxis.setStartAtZero(false);
        leftAxis.setTextColor(accentc);
        leftAxis.setDrawGridLines(false);

        XAxis xAxis = chartView.getXAxis();
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(labelc);
        xAxis.setDrawGridLines(true);

        // The chart is display-only inside a list row; touch, drag and scale are all off.
        chartView.setTouchEnabled(false);
        chartView.setDragEnabled(false);
        chartView.setScaleEnabled(false);

        chartView.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        // Only the left axis is used, matching the data set's LEFT axis dependency.
        YAxis rightAxis = chartView.getAxisRight();
        rightAxis.setEnabled(false);
    }

    private void updateChartView() {
        // The result arrives in loadingComplete or loadingError; a failure only clears the
        // timestamp so the next refresh retries.
        HomeGenieHelper.getParameterStatistics(data.module, "EnergyMonitor." + statsFieldName, new HomeGenieHelper.OnStatisticsLoadedListener() {
            @Override
            public void loadingComplete(ParameterStatistics statistics) {

                final List<String> xAxisLabels = new ArrayList<>();

                // This local `data` shadows the holder's data field for the rest of
                // loadingComplete.
                CombinedData data = new CombinedData();

                LineData lineData = new LineData();
                List<Entry> entries = new ArrayList<Entry>();

                // Loop runs k = 0..groups, giving up to 21 points.
                int groups = 20;

                // Integer division: 105 entries give slices of 5, so k = 0..20 covers indices
                // 0..104. 100 entries also give 5, and the k = 20 slice (100..104) is past the
                // end, so there are 20 points. Fewer than 20 entries give 0, the inner loop never
                // runs, and the early return below leaves the chart empty.
                int groupLen = statistics.history.size() / groups;

                // each chart point is the average of a slice of the history
                int calibrationSlice = groupLen;

                // Collections.reverse flips the fetched list in place, so the statistics object
                // keeps the reversed order.
                Collections.reverse(statistics.history);
                // Only updated at points that get a day-and-hour label, so a date is shown at most
                // once per day change.
                String prevDay = "";
                for (int k = 0; k <= groups; k++) {
                    float ave = 0;
                    int count = 0;
                    // Each point averages the values of one slice that the history holds; indices
                    // past its end are skipped, and a slice wholly past the end gives no point.
                    for (int a = 0; a < calibrationSlice; a++) {
                        int idx = k * calibrationSlice + a;
                        if (idx >= 0 && idx <= statistics.history.size() - 1) {
                            StatValue val = statistics.history.get(idx);
                            ave += val.value;
                            count++;
                            // A point's label comes from the middle entry of its slice, and only
                            // if that entry lies inside the history.
                            if (a == calibrationSlice / 2) {
                                // Only every fifth point can carry a date, and only when the day
                                // has changed since the last dated label. Other points show just
                                // the hour.
                                if (!prevDay.equals(val.getDay()) && k % 5 == 0) {
                                    xAxisLabels.add(k, val.getDayHour());
                                    prevDay = val.getDay();
                                } else {
                                    xAxisLabels.add(k, val.getHour());
                                }
                            }
                        }
                    }
                    // The x value is k itself, which the axis formatter uses to index xAxisLabels.
                    if (count > 0) entries.add(new Entry(k, ave / count));
                }

                // No labels means no slice had data, so the previous chart or the no-data text
                // stays as it is.
                if (xAxisLabels.size() == 0) return;

                LineDataSet dataSet = new LineDataSet(entries, "");
                dataSet.setColor(Color.argb(200, 200,200,0));
                dataSet.setLineWidth(2.5f);
                dataSet.setCircleColor(Util.getThemedColor(itemView.getContext(), R.attr.colorAccent));
                dataSet.setCircleSize(2f);
                dataSet.setFillColor(Color.argb(100, 200,200,0));
                dataSet.setDrawFilled(true);
                dataSet.setDrawValues(false);
                dataSet.setDrawCircles(true);
                dataSet.setValueTextSize(8f);
                dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                lineData.addDataSet(dataSet);

                // Only line data is set; the draw order configured in setupChartView has no other
                // kinds to place.
                data.setData(lineData);

                chartView.getXAxis().setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // The x value is the point index k, which also indexes the label list. A
                        // last, partial slice whose middle lies past the history's end has no label.
                        return (int) value < xAxisLabels.size() ? xAxisLabels.get((int) value) : "";
                    }
                });

                // setData runs in this callback; the animation and invalidate are posted to the UI
                // thread.
                chartView.setData(data);
                ((Activity) itemView.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Animation plays on the first draw after statsAnimate was set, then is
                        // turned off.
                        if (statsAnimate) {
                            statsAnimate = false;
                            chartView.animateXY(500, 1000);
                        }
                        chartView.invalidate();
                    }
                });
            }

            @Override
            public void loadingError() {
                // Clearing the timestamp makes the next refresh try the fetch again instead of
                // waiting two minutes.
                lastStatsUpdate = 0;
            }
        });

    }


    // BaseHolder

    @Override
    public void dispose() {
        super.dispose();
        // Drops any pending debounced refresh so it doesn't run on a disposed holder.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(refreshCallback);
        }
    }

    @Override
    public void setData(ModuleRecyclerViewAdapter.HolderData data) {
        // Binding draws the new module's values at once, without waiting for a change
        // notification.
        super.setData(data);
        refresh();
    }

    @Override
    public void update(Observable observable, Object o) {
        super.update(observable, o);
        // Every notification is taken to carry a ModuleParameter.
        ModuleParameter p = (ModuleParameter) o;
        Log.d(getClass().getSimpleName(), p.Name + " -> " + p.Value);

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Log.d("THREAD", "ERROR!!");
        }

        // Each EnergyMonitor.* change cancels the pending refresh and reposts it 500 ms later, so
        // a burst of changes leads to a single refresh.
        if (p.Name.startsWith("EnergyMonitor.")) {
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(refreshCallback);
            } else {
                timeoutHandler = new Handler(Looper.getMainLooper());
            }
            // The handler runs on the main looper whatever thread delivered the notification.
            timeoutHandler.postDelayed(refreshCallback, 500);
        }
        else if (p.Name.equals("Program.UiRefresh")){
            // request from server the real value
            HomeGenieHelper.updateModule(data.module, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult requestResult) {
                    refresh();
                }
                @Override
                public void onRequestError(RequestResult requestResult) {

                }
            });
        }
    }
}
