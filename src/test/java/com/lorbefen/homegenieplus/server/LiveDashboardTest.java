/*
 * Checks that the dashboard follows a value another client changes on the server, once over the
 * event stream and once over the websocket, through the shared dashboardFollowsServer. A third
 * test feeds WebSocketClient one MessagePack message directly to check how an event's timestamp is
 * read, with no server or screen.
 */
package com.lorbefen.homegenieplus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lorbefen.homegenie.client.data.Event;
import com.lorbefen.homegenie.core.connectors.homegenie.WebSocketClient;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.ScreenReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;

import okio.ByteString;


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

	// a server may send an event's time in the 4-byte timestamp form (whole seconds)
	@Test
	public void webSocketEventKeepsItsFourByteTimestamp() throws Exception {
		Event[] received = new Event[1];
		WebSocketClient client = new WebSocketClient(new WebSocketClient.WebSocketListener() {
			@Override public void onWsConnect() { }
			@Override public void onWsDisconnect() { }
			@Override public void onWsError() { }
			@Override public void onWsEvent(Event event) { received[0] = event; }
		});
		MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
		// A two-element array: first the MessagePack timestamp extension, type -1 with a 4-byte
		// payload holding whole seconds since the epoch, then a double.
		packer.packArrayHeader(2).packExtensionTypeHeader((byte) -1, 4).writePayload(ByteBuffer.allocate(4).putInt(1700000000).array());
		packer.packDouble(1.7e12);
		// onMessage is called directly with a null socket; no connection is opened.
		client.onMessage(null, ByteString.of(packer.toByteArray()));
		// 1700000000 s times 1000 gives the 1700000000000 ms the event's Timestamp must hold.
		assertEquals(1700000000000L, received[0].Timestamp.getTime());
	}

	private void dashboardFollowsServer(boolean useWebSocket) throws Exception {
		// The websocket run needs the app's fixed websocket port, so it may wait for another test
		// run to free it.
		server = useWebSocket ? StandIn.startOnAppWebSocketPort("admin", "secret") : StandIn.start("admin", "secret");
		Activity main = StandIn.addServerAndRelaunch(server, useWebSocket);
		assertEquals(MainActivity.class, main.getClass());
		TextView status = main.findViewById(R.id.server_status);
		String connected = main.getString(R.string.status_connections, 1, 1);
		StandIn.waitFor("connected", () -> connected.equals(status.getText().toString()));
		StandIn.waitFor("cards", () -> ScreenReport.visibleTexts(main).contains("Living Thermostat"));
		// the thermostat card shows the temperature 20.5 as "20°" ".5"
		assertTrue(ScreenReport.visibleTexts(main).toString(), ScreenReport.visibleTexts(main).contains("20°"));

		// Sets the temperature the thermostat card shows from 20.5 to 23.5; the card's
		// whole-degree text changes from 20° to 23°.
		StandIn.setOnServer(server, "HomeAutomation.ZWave/5", "Sensor.Temperature", "23.5");
		StandIn.waitFor("new value on the card", () -> ScreenReport.visibleTexts(main).contains("23°"));
		// The old value must be gone, not merely joined by the new one.
		assertTrue(!ScreenReport.visibleTexts(main).contains("20°"));
		ScreenReport.print(main, useWebSocket ? "dashboard-websocket" : "dashboard-events");
	}
}
