/*
 * Sets the Sofa Lamp to 40% and then off through the module's connector, then opens the card's
 * statistics panel. It checks that the server's Status.Level history appears both in the activity
 * list and as the first line dataset of the chart. The list and the chart hold the same three
 * values in opposite orders.
 */
package com.lorbefen.homegenieplus.panels;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.server.StandIn;
import com.lorbefen.homegenieplus.server.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;


/** Job 2: card options → statistics: the values the server kept for the parameter, as chart and list. */
@RunWith(RobolectricTestRunner.class)
public class ModuleStatisticsPanelTest extends StandInTest {

	@Test
	public void statisticsShowTheParameterHistory() throws Exception {
		server = Panels.startServer();
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		Module lamp = Panels.module("Sofa Lamp");
		lamp.getConnector().apiRequest("HomeAutomation.PhilipsHue/1/Control.Level/40", null);
		// Each wait confirms that the change reached the app's module before the next command is
		// sent, so the history gets the values in order.
		StandIn.waitFor("lamp at 40%", () -> "0.4".equals(lamp.getParameter("Status.Level").Value));
		lamp.getConnector().apiRequest("HomeAutomation.PhilipsHue/1/Control.Off", null);
		StandIn.waitFor("lamp off", () -> "0".equals(lamp.getParameter("Status.Level").Value));

		Dialog dialog = Panels.openPanel(main, "Sofa Lamp", "Statistics");
		Spinner parameters = dialog.findViewById(R.id.parameter_spinner);
		// The panel must open on Status.Level without the parameter being picked.
		assertEquals("Status.Level", parameters.getSelectedItem());
		ListView list = dialog.findViewById(R.id.activity_list);
		StandIn.waitFor("history list", () -> list.getAdapter().getCount() == 3);
		List<String> values = new ArrayList<>();
		// Reads the rows currently laid out in the list; the assertion below needs all three
		// adapter items laid out.
		for (int i = 0; i < list.getChildCount(); i++) values.add(((TextView) list.getChildAt(i).findViewById(R.id.field_value)).getText().toString());
		assertEquals("[0.00, 0.40, 1.00]", values.toString());

		CombinedChart chart = dialog.findViewById(R.id.chart);
		List<Float> points = new ArrayList<>();
		// Only the first line dataset is read, and its Y values run opposite to the list order.
		for (Entry e : chart.getData().getLineData().getDataSets().get(0).getEntries()) points.add(e.getY());
		assertEquals("[1.0, 0.4, 0.0]", points.toString());
	}
}
