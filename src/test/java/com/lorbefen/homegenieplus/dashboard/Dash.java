package com.lorbefen.homegenieplus.dashboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.server.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import standin.server.AutomationServer;

/** Shared setup of the dashboard tests: the stand-in with dashboard-data.json, a saved connection to it, the main screen. */
final class Dash {

	static final File DATA = new File("stubs/standin/server/dashboard-data.json");

	AutomationServer server;
	ActivityController<MainActivity> controller;
	MainActivity main;

	/** Starts the stand-in, saves a connection with all its modules as the wizard does, opens the main screen. */
	static Dash open() throws Exception {
		Dash dash = new Dash();
		dash.server = AutomationServer.start(0, StandIn.APP_WEBSOCKET_PORT, DATA, null, null);
		StandIn.launch();
		String address = "127.0.0.1:" + dash.server.getHttpPort();
		Control control = new Control();
		control.setServer(address, "", "", false, false);
		boolean[] loaded = new boolean[1];
		control.resume(new Control.DataUpdatedCallback() {
			@Override public void onRequestSuccess() { loaded[0] = true; }
			@Override public void onRequestError(Control.ApiRequestResult result) { }
		});
		StandIn.waitFor("module lists", () -> loaded[0]);
		control.pause();
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.set("SERVER_ADDRESS", address).set("SERVER_USE_WEBSOCKET", true).set("ENABLED", true);
		HomeGenieManager manager = HomeGenieManager.getInstance();
		ArrayList<Group> groups = new ArrayList<>();
		ArrayList<Module> modules = new ArrayList<>();
		settings.serviceId = java.util.UUID.randomUUID().toString();
		for (com.lorbefen.homegenie.client.data.Group g : control.getGroups()) {
			Group group = new Group();
			group.Name = g.Name;
			groups.add(group);
			for (com.lorbefen.homegenie.client.data.Module m : g.Modules) {
				Module module = new Module();
				module.Name = m.Name;
				module.Domain = m.Domain;
				module.Address = m.Address;
				module.Description = m.Description;
				module.DeviceType = m.DeviceType;
				module.setProviderId(settings.serviceId);
				for (com.lorbefen.homegenie.client.data.ModuleParameter p : m.Properties) module.setParameter(p.Name, p.Value, p.UpdateTime);
				Module link = new Module();
				link.Domain = m.Domain;
				link.Address = m.Address;
				link.setProviderId(settings.serviceId);
				group.Modules.add(link);
				modules.add(module);
			}
		}
		manager.saveConnector(settings, groups, modules);
		dash.controller = Robolectric.buildActivity(MainActivity.class).setup();
		dash.main = dash.controller.get();
		StandIn.waitFor("dashboard cards", () -> dash.grid() != null && dash.grid().getChildCount() > 0);
		return dash;
	}

	void close() throws Exception {
		if (controller != null) controller.pause().stop().destroy();
		StandIn.resetApp();
		if (server != null) server.stop();
	}

	/** The card grid of the dashboard shown. */
	RecyclerView grid() {
		View pager = main.findViewById(R.id.pager);
		return pager == null ? null : shown(pager);
	}

	private static RecyclerView shown(View view) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof RecyclerView && view.getId() == R.id.groups_recycler_view && view.isShown()) return (RecyclerView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				RecyclerView found = shown(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The card showing the module name, scrolled into view. */
	View card(String name) throws Exception {
		RecyclerView grid = grid();
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			grid.scrollToPosition(i);
			StandIn.waitFor("layout", () -> !grid.isLayoutRequested());
			for (int c = 0; c < grid.getChildCount(); c++) {
				View child = grid.getChildAt(c);
				TextView title = child.findViewById(R.id.title);
				if (title != null && name.equals(title.getText().toString())) return child;
			}
		}
		throw new AssertionError("no card " + name);
	}

	static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	Module module(String name) {
		for (Module m : HomeGenieManager.getInstance().getModules()) if (name.equals(m.Name)) return m;
		return null;
	}

	/** Waits until the app's module has the value (from the server's event). */
	void waitValue(String name, String parameter, String value) throws Exception {
		StandIn.waitFor(name + " " + parameter + "=" + value, () -> {
			ModuleParameter p = module(name).getParameter(parameter);
			return p != null && value.equals(p.Value);
		});
	}

	/** The server's value of a module parameter, read as any client would. */
	String serverValue(String domain, String address, String parameter) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.getHttpPort() + "/api/HomeAutomation.HomeGenie/Config/Modules.Get/" + domain + "/" + address);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try (InputStream in = connection.getInputStream()) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			com.google.gson.JsonObject module = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
			for (com.google.gson.JsonElement p : module.getAsJsonArray("Properties")) {
				if (parameter.equals(p.getAsJsonObject().get("Name").getAsString())) return p.getAsJsonObject().get("Value").getAsString();
			}
		}
		return null;
	}
}
