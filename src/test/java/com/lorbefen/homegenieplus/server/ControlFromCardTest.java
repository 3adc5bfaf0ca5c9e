package com.lorbefen.homegenieplus.server;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/** Job 3: a tap on a card sends the command; the card shows the value of the event that comes back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlFromCardTest extends StandInTest {

	@Test
	public void armingFromTheSecurityCardShowsTheServerState() throws Exception {
		server = StandIn.startOnAppWebSocketPort("admin", "secret");
		Activity main = StandIn.addServerAndRelaunch(server, true);
		// The status text for one connected connection out of one.
		String connected = main.getString(R.string.status_connections, 1, 1);
		TextView status = main.findViewById(R.id.server_status);
		StandIn.waitFor("connected", () -> connected.equals(status.getText().toString()));
		StandIn.waitFor("security card", () -> ScreenReport.visibleTexts(main).contains("Disarmed"));

		// Away sits in the card; the tap goes to its first clickable ancestor.
		AddConnectionTest.rowWithText(main.getWindow().getDecorView(), "Away").performClick();
		StandIn.waitFor("armed state from the server", () -> ScreenReport.visibleTexts(main).contains("Armed Away"));
		// The old state must be gone, not shown next to the new one.
		assertTrue(!ScreenReport.visibleTexts(main).contains("Disarmed"));
		// the card's event history, answered over the websocket
		StandIn.waitFor("history", () -> ScreenReport.visibleTexts(main).contains("SecurityArmed"));
		ScreenReport.print(main, "control-from-card");
	}
}
