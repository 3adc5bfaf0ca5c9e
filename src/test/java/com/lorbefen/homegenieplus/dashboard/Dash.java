/*
 * Builds the fixture the dashboard tests share. It starts an AutomationServer, reads its groups
 * and modules through a Control client, copies them into HomeGenieManager as a saved connector,
 * and then launches MainActivity under Robolectric. Tests find cards with grid, page and card, and
 * read the module bound to a card by reflection. They check results two ways: waitValue polls the
 * app's copy of a module, while api and serverValue read what the server holds. open must come
 * before any instance method, and close undoes everything so the next test starts fresh.
 */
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

	/**
	 * A relative path, so it resolves against the working directory the tests run in.
	 */
	static final File DATA = new File("stubs/standin/server/dashboard-data.json");

	/**
	 * Set by open and cleared by close, so a second close skips stopping the server.
	 */
	AutomationServer server;
	/**
	 * Replaced by every reopen; the previous activity is torn down first.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;

	/** Starts the stand-in, saves a connection with all its modules as the wizard does, opens the main screen. */
	static Dash open() throws Exception {
		Dash dash = new Dash();
		// the websocket port is the app's fixed one: a test of another checkout may hold it a while
		for (long deadline = System.currentTimeMillis() + 180000; dash.server == null; ) {
			// Only BindException is retried, every 2 s until 180000 ms have passed, and then
			// rethrown; any other start failure ends open at once.
			try {
				// The HTTP port is passed as 0 and the real one is read back through getHttpPort,
				// so only the websocket port can collide.
				dash.server = AutomationServer.start(0, StandIn.APP_WEBSOCKET_PORT, DATA, null, null);
			} catch (java.net.BindException busy) {
				if (System.currentTimeMillis() > deadline) throw busy;
				Thread.sleep(2000);
			}
		}
		StandIn.launch();
		String address = "127.0.0.1:" + dash.server.getHttpPort();
		Control control = new Control();
		control.setServer(address, "", "", false, false);
		// One-element array so the anonymous callback can set a flag the waitFor lambda can read;
		// onRequestError leaves it false, so a failed load only shows as the wait never being met.
		boolean[] loaded = new boolean[1];
		control.resume(new Control.DataUpdatedCallback() {
			@Override public void onRequestSuccess() { loaded[0] = true; }
			@Override public void onRequestError(Control.ApiRequestResult result) { }
		});
		StandIn.waitFor("module lists", () -> loaded[0]);
		// The client is paused once its lists have loaded; from here on only its cached groups are
		// read.
		control.pause();
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.set("SERVER_ADDRESS", address).set("SERVER_USE_WEBSOCKET", true).set("ENABLED", true);
		HomeGenieManager manager = HomeGenieManager.getInstance();
		ArrayList<Group> groups = new ArrayList<>();
		ArrayList<Module> modules = new ArrayList<>();
		// Generated before the loop because every module and every group link carries it as
		// provider id.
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
				// Copies every property with its update time, so the app starts from the server's
				// current values.
				for (com.lorbefen.homegenie.client.data.ModuleParameter p : m.Properties) module.setParameter(p.Name, p.Value, p.UpdateTime);
				// The group keeps only a key-like copy (Domain, Address, provider), while the full
				// module with its parameters goes to the module list.
				Module link = new Module();
				link.Domain = m.Domain;
				link.Address = m.Address;
				link.setProviderId(settings.serviceId);
				group.Modules.add(link);
				modules.add(module);
			}
		}
		// Must be saved before reopen so the new MainActivity finds the connection already
		// configured.
		manager.saveConnector(settings, groups, modules);
		dash.reopen();
		return dash;
	}

	/** Starts the main screen anew, as when the user comes back to the app. */
	void reopen() throws Exception {
		// The old activity goes through pause, stop and destroy first so two activities never run
		// together.
		if (controller != null) controller.pause().stop().destroy();
		org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true); // else the system's screen for them opens first
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Ready means the current dashboard's grid exists and has child views; the events the
		// server sends after connecting are then drained.
		StandIn.waitFor("dashboard cards", () -> grid() != null && grid().getChildCount() > 0);
		StandIn.waitForEvents();
	}

	/** Calls an API path of the stand-in as any client would; returns the body. */
	String api(String path) throws Exception {
		// The path is appended as given, with no encoding.
		URL url = new URL("http://127.0.0.1:" + server.getHttpPort() + "/api/" + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// getInputStream throws on an error status, so a failed call surfaces as an exception
		// instead of a body.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	void close() throws Exception {
		// Activity first, then app state, then server, so the app does not act on a server that is
		// already stopped.
		if (controller != null) controller.pause().stop().destroy();
		StandIn.resetApp();
		if (server != null) server.stop();
		server = null;
	}

	/** The card grid of the dashboard shown. */
	RecyclerView grid() {
		com.lorbefen.homegenieplus.fragments.MainFragment pages = MainActivity.getMainFragment(main);
		// Null until the pager has a current dashboard fragment; callers poll it inside waitFor.
		if (pages == null || pages.getCurrentDashboardFragment() == null) return null;
		return com.lorbefen.homegenieplus.fragments.DashboardViewFragment.getRecyclerView(pages.getCurrentDashboardFragment());
	}

	/** Shows the dashboard page at the index. */
	void page(int index) throws Exception {
		((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
		// A jump without smooth scroll; the wait ends once the newly shown page's grid has cards.
		StandIn.waitFor("page " + index, () -> grid() != null && grid().getChildCount() > 0);
	}

	/** The card bound to the module of that name on the page shown, scrolled into view. */
	View card(String name) throws Exception {
		RecyclerView grid = grid();
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			// Off-screen positions have no view holder, so each position is scrolled to and laid
			// out before it is read; the first card whose module name matches is returned.
			grid.scrollToPosition(i);
			final int position = i;
			StandIn.waitFor("card " + i + " laid out", () -> grid.findViewHolderForAdapterPosition(position) != null);
			RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
			if (holder != null && name.equals(moduleOf(holder).Name)) return holder.itemView;
		}
		throw new AssertionError("no card " + name);
	}

	static Module moduleOf(RecyclerView.ViewHolder holder) throws Exception {
		// The holder keeps its bound data in a private field, read here by reflection.
		java.lang.reflect.Field data = com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter.BaseHolder.class.getDeclaredField("data");
		data.setAccessible(true);
		return ((com.lorbefen.homegenieplus.adapters.ModuleRecyclerViewAdapter.HolderData) data.get(holder)).module;
	}

	/** Presses and releases a slider at the fraction of its width, as a finger would. */
	static void touch(View slider, float fraction) {
		long t = android.os.SystemClock.uptimeMillis();
		// For example, a fraction of 0.25 on a 400 px wide slider presses at x = 100, halfway
		// down.
		float x = slider.getWidth() * fraction, y = slider.getHeight() / 2f;
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN 50 ms later at the same point, so the slider sees a tap, not a drag.
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The texts of the visible text views under the view. */
	static java.util.List<String> texts(View view) {
		java.util.List<String> texts = new ArrayList<>();
		// An invisible or gone view hides its whole subtree, so none of its descendants' texts are
		// collected.
		if (view.getVisibility() != View.VISIBLE) return texts;
		// Empty texts are skipped; the rest come in depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	static String text(View card, int id) {
		// id must name a TextView inside card.
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	Module module(String name) {
		// Returns the first module with that name, or null.
		for (Module m : HomeGenieManager.getInstance().getModules()) if (name.equals(m.Name)) return m;
		return null;
	}

	/** Waits until the app's module has the value (from the server's event). */
	void waitValue(String name, String parameter, String value) throws Exception {
		StandIn.waitFor(name + " " + parameter + "=" + value, () -> {
			// The module is looked up again on every poll, so a replaced module object is still
			// seen.
			ModuleParameter p = module(name).getParameter(parameter);
			return p != null && value.equals(p.Value);
		});
	}

	/** The server's value of a module parameter, read as any client would. */
	String serverValue(String domain, String address, String parameter) throws Exception {
		String json = api("HomeAutomation.HomeGenie/Config/Modules.Get/" + domain + "/" + address);
		com.google.gson.JsonObject module = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
		// Returns the Value of the first property whose Name matches, or null when no property
		// matches.
		for (com.google.gson.JsonElement p : module.getAsJsonArray("Properties")) {
			if (parameter.equals(p.getAsJsonObject().get("Name").getAsString())) return p.getAsJsonObject().get("Value").getAsString();
		}
		return null;
	}
}
