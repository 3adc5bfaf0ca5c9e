package com.lorbefen.homegenieplus.server;

import static org.junit.Assert.assertEquals;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.client.data.Event;
import com.lorbefen.homegenie.client.data.Module;
import com.lorbefen.homegenie.client.eventsource.EventSourceListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.AutomationServer;

/** The client library against the server stand-in: lists, the event stream, an unknown module's event. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

	private AutomationServer server;
	private Control control;

	@After
	public void tearDown() throws Exception {
		if (control != null) control.pause();
		if (server != null) server.stop();
	}

	@Test
	public void eventStreamUpdatesTheListedModule() throws Exception {
		server = StandIn.start("admin", "secret");
		control = new Control();
		control.setServer("127.0.0.1:" + server.getHttpPort(), "admin", "secret", false, false);
		List<Event> events = new CopyOnWriteArrayList<>();
		List<Module> eventModules = new CopyOnWriteArrayList<>();
		// One-element arrays let the anonymous listeners set flags that the waitFor conditions
		// read.
		boolean[] connected = new boolean[1];
		control.setServerEventsListener(new EventSourceListener() {
			@Override public void onSseConnect() { connected[0] = true; }
			@Override public void onSseError(String errorMessage) { }
			@Override public void onSseEvent(Module module, Event event) {
				if (module != null) eventModules.add(module);
				events.add(event);
			}
		});
		boolean[] loaded = new boolean[1];
		control.resume(new Control.DataUpdatedCallback() {
			@Override public void onRequestSuccess() { loaded[0] = true; }
			@Override public void onRequestError(Control.ApiRequestResult result) { }
		});
		// Both the lists and the stream must be up before a command is sent, or its event could be
		// missed.
		StandIn.waitFor("lists and stream", () -> loaded[0] && connected[0]);
		assertEquals(8, control.getModules().size());
		// The first group's first module in the example data is Sofa Lamp.
		assertEquals("Sofa Lamp", control.getGroups().get(0).Modules.get(0).Name);

		// Sets module 3's level to 40; the event carries it as 0.4, and the listed Hall Light
		// module must arrive with its first property updated.
		control.apiRequest("HomeAutomation.ZWave/3/Control.Level/40", null);
		StandIn.waitFor("level event", () -> events.size() == 1);
		Module hall = eventModules.get(0);
		assertEquals("Hall Light", hall.Name);
		assertEquals("0.4", hall.Properties.get(0).Value);

		// a module the client did not list: the event comes without a module
		control.getModules().remove(hall);
		control.apiRequest("HomeAutomation.ZWave/3/Control.Off", null);
		StandIn.waitFor("second event", () -> events.size() == 2);
		// eventModules stays at 1 because the listener skips a null module, while events grows to
		// 2; the Off event's value is 0.
		assertEquals(1, eventModules.size());
		assertEquals("0", events.get(1).Value);
	}
}
