package com.lorbefen.homegenieplus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** Job 2: the dashboard shows the modules' values and the connection status, and follows server changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveDashboardTest extends StandInTest {

	@Test
	public void serverChangeReachesCardOverEventStream() throws Exception {
		dashboardFollowsServer(false);
	}

	@Test
	public void serverChangeReachesCardOverWebSocket() throws Exception {
		dashboardFollowsServer(true);
	}

	private void dashboardFollowsServer(boolean useWebSocket) throws Exception {
		server = useWebSocket ? StandIn.startOnAppWebSocketPort("admin", "secret") : StandIn.start("admin", "secret");
		Activity main = StandIn.addServerAndRelaunch(server, useWebSocket);
		assertEquals(MainActivity.class, main.getClass());
		TextView status = main.findViewById(R.id.server_status);
		String connected = main.getString(R.string.status_connections, 1, 1);
		StandIn.waitFor("connected", () -> connected.equals(status.getText().toString()));
		StandIn.waitFor("cards", () -> ScreenReport.visibleTexts(main).contains("Living Thermostat"));
		// the thermostat card shows the temperature 20.5 as "20°" ".5"
		assertTrue(ScreenReport.visibleTexts(main).toString(), ScreenReport.visibleTexts(main).contains("20°"));

		StandIn.setOnServer(server, "HomeAutomation.ZWave/5", "Sensor.Temperature", "23.5");
		StandIn.waitFor("new value on the card", () -> ScreenReport.visibleTexts(main).contains("23°"));
		assertTrue(!ScreenReport.visibleTexts(main).contains("20°"));
		ScreenReport.print(main, useWebSocket ? "dashboard-websocket" : "dashboard-events");
	}
}
