/*
 * Shows the recorded history of one numeric module parameter as a line chart and as a list. The
 * view is built once: the module's numeric parameters fill a spinner, a preferred one is
 * preselected, and each selection calls loadStatistics. loadStatistics shows the progress view and
 * asks HomeGenieHelper for the parameter's history. The result, or an empty ParameterStatistics on
 * error, is posted to the UI thread and passed to showStatistics, which refreshes the list adapter
 * and rebuilds the chart. The module goes into the saved state and is looked up again in
 * HomeGenieManager on recreation.
 */
package com.lorbefen.homegenieplus.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.adapters.ModuleActivityAdapter;
import com.lorbefen.homegenieplus.data.ParameterStatistics;
import com.lorbefen.homegenieplus.data.StatValue;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the server's recorded history of one numeric module parameter, as a chart and as a list
 * of values (newest first). The parameter is picked from the module's numeric parameters.
 */
public class ModuleStatisticsFragment extends ModuleFragment {

    /**
     * Parameters preselected when the module has them, in this order; otherwise the first numeric
     * parameter is shown.
     */
    private static final String[] PREFERRED_PARAMETERS = {"EnergyMonitor.WattLoad", "Meter.Watts", "Status.Level"};

    /**
     * Kept across onCreateView calls, so the views, adapters and spinner listener are set up only
     * the first time; the later methods all rely on these fields.
     */
    private View rootView;
    private CombinedChart chartView;
    private ModuleActivityAdapter activityAdapter;
    private View progress;

    public ModuleStatisticsFragment() {
        // The dialog title is set only when a MainActivity instance exists; otherwise it is left
        // unset.
        if (MainActivity.getInstance() != null)
            setDialogTitle(MainActivity.getInstance().getString(R.string.module_statistics));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation, the module is fetched again from HomeGenieManager using the saved copy's
        // provider id, domain and address.
        if (savedInstanceState != null) {
            Module sm = (Module) savedInstanceState.getSerializable("module");
            // The live module from the manager replaces the deserialized copy. If the lookup
            // returns null, getStatisticsParameters yields an empty list and the progress view is
            // hidden below.
            module = HomeGenieManager.getInstance().getModule(sm.getProviderId(), sm.Domain, sm.Address);
        }

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_module_statistics, container, false);

            progress = rootView.findViewById(R.id.progress);
            chartView = rootView.findViewById(R.id.chart);
            setupChartView();

            activityAdapter = new ModuleActivityAdapter(getContext(), R.layout.row_module_activity_item);
            ListView activityList = rootView.findViewById(R.id.activity_list);
            activityList.setAdapter(activityAdapter);

            // The listener looks the name up by spinner position in this same list, so the adapter
            // and the list must keep one order.
            final ArrayList<String> parameters = getStatisticsParameters();
            ArrayAdapter<String> parametersAdapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_spinner_item, parameters);
            parametersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner parameterSpinner = rootView.findViewById(R.id.parameter_spinner);
            parameterSpinner.setAdapter(parametersAdapter);
            // The spinner reports its initial selection once laid out, which loads the first
            // statistics.
            parameterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    loadStatistics(parameters.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // The first preferred name present wins. A module with both "Meter.Watts" and
            // "Status.Level" selects "Meter.Watts"; with none of them, index 0 is used.
            int selected = 0;
            for (String preferred : PREFERRED_PARAMETERS) {
                if (parameters.contains(preferred)) {
                    selected = parameters.indexOf(preferred);
                    break;
                }
            }
            // With no parameters no selection event fires and no load runs to hide the progress
            // view, so it is hidden here.
            if (parameters.size() > 0) {
                parameterSpinner.setSelection(selected);
            } else {
                progress.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the module so onCreateView can find it again in HomeGenieManager after
        // recreation.
        outState.putSerializable("module", module);
    }

    /**
     * Names of the module parameters holding a number, in the module's order.
     */
    private ArrayList<String> getStatisticsParameters() {
        ArrayList<String> parameters = new ArrayList<>();
        if (module != null) {
            for (ModuleParameter p : module.Properties) {
                // Null and empty values are skipped before Util.isNumeric is consulted.
                if (p.Value != null && !p.Value.isEmpty() && Util.isNumeric(p.Value)) {
                    parameters.add(p.Name);
                }
            }
        }
        return parameters;
    }

    private void setupChartView() {

        // X-axis labels use colorLabel; the left axis and the description use the accent colour.
        int labelc = Util.getThemedColor(rootView.getContext(), R.attr.colorLabel);
        int accentc = Util.getThemedColor(rootView.getContext(), R.attr.colorAccent);

        Description description = new Description();
        // The empty text keeps the chart from showing a description label.
        description.setText("");
        description.setTextColor(accentc);
        chartView.setDescription(description);

        chartView.setBackgroundColor(Color.TRANSPARENT);
        chartView.setDrawGridBackground(false);
        chartView.setDrawBarShadow(false);
        chartView.getLegend().setEnabled(false);

        // Shown whenever the chart has no data, including after showStatistics clears it for an
        // empty history.
        chartView.setNoDataText(rootView.getContext().getString(R.string.widget_energy_monitor_waiting_data));

        YAxis leftAxis = chartView.getAxisLeft();
        // The Y range follows the data instead of including zero, so values between 220 and 240
        // fill the chart height.
        leftAxis.setStartAtZero(false);
        leftAxis.setTextColor(accentc);
        leftAxis.setDrawGridLines(false);

        XAxis xAxis = chartView.getXAxis();
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(labelc);
        xAxis.setDrawGridLines(true);

        // Touch, drag and scaling are turned off, so the chart is display only.
        chartView.setTouchEnabled(false);
        chartView.setDragEnabled(false);
        chartView.setScaleEnabled(false);

        // showStatistics only ever sets line data, so of this order only LINE is drawn.
        chartView.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.BUBBLE, CombinedChart.DrawOrder.CANDLE, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER
        });

        chartView.getAxisRight().setEnabled(false);
    }

    /**
     * Requests the history of parameter from the server. The listener runs on a worker thread, so
     * views are updated through the UI thread.
     */
    private void loadStatistics(final String parameter) {
        // Every path of the request ends in showStatistics, which hides the progress view again.
        progress.setVisibility(View.VISIBLE);
        HomeGenieHelper.getParameterStatistics(module, parameter, new HomeGenieHelper.OnStatisticsLoadedListener() {
            @Override
            public void loadingComplete(ParameterStatistics statistics) {
                rootView.post(() -> showStatistics(parameter, statistics));
            }

            @Override
            public void loadingError() {
                // An error is shown as a new ParameterStatistics, so the progress view is hidden
                // and the list and chart are reset from it.
                rootView.post(() -> showStatistics(parameter, new ParameterStatistics()));
            }
        });
    }

    private void showStatistics(String parameter, ParameterStatistics statistics) {

        progress.setVisibility(View.GONE);
        // The adapter is updated before the chart, including when the history is empty.
        activityAdapter.setData(statistics);

        // The history comes newest first; the chart runs from the oldest value to the newest, so
        // a reversed copy is plotted and the list keeps the server's order.
        final List<String> xAxisLabels = new ArrayList<>();
        List<Entry> entries = new ArrayList<>();
        // History [v3 newest, v2, v1 oldest] becomes entries (0,v1), (1,v2), (2,v3) with labels
        // [t1,t2,t3]. The x value is the label count before the add, so each entry stays aligned
        // with its label.
        for (int i = statistics.history.size() - 1; i >= 0; i--) {
            StatValue value = statistics.history.get(i);
            entries.add(new Entry(xAxisLabels.size(), (float) value.value));
            xAxisLabels.add(value.getShortTime());
        }

        if (entries.size() == 0) {
            // Clears the previous parameter's chart so the no-data text appears instead of stale
            // points.
            chartView.setData(null);
            chartView.invalidate();
            return;
        }

        LineDataSet dataSet = new LineDataSet(entries, parameter);
        dataSet.setColor(Color.argb(200, 200, 200, 0));
        dataSet.setLineWidth(2.5f);
        dataSet.setCircleColor(Util.getThemedColor(rootView.getContext(), R.attr.colorAccent));
        dataSet.setCircleSize(2f);
        dataSet.setFillColor(Color.argb(100, 200, 200, 0));
        dataSet.setDrawFilled(true);
        dataSet.setDrawValues(false);
        // Circles are drawn only up to 50 points: 50 points show circles, 51 give a plain line.
        dataSet.setDrawCircles(entries.size() <= 50);
        dataSet.setValueTextSize(8f);
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        LineData lineData = new LineData();
        lineData.addDataSet(dataSet);
        // The CombinedChart takes CombinedData, which here wraps a single LineData.
        CombinedData data = new CombinedData();
        data.setData(lineData);

        // The formatter is replaced on every load so that it reads this load's label list.
        chartView.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The x value is the point index, which also indexes the label list.
                int index = (int) value;
                return index >= 0 && index < xAxisLabels.size() ? xAxisLabels.get(index) : "";
            }
        });

        chartView.setData(data);
        // Points are animated in over 500 ms along X and 1000 ms along Y.
        chartView.animateXY(500, 1000);
        chartView.invalidate();
    }

}
