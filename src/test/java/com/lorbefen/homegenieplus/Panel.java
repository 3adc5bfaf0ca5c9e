/*
 * Shared test helpers that set up the HomeGenieManager singleton the way the connection setup does
 * and then drive the UI by visible text. The configure() overloads all end in one method. It loads
 * the configuration, adds local modules and saves a connection with service id "loopback", which
 * serverModule() also uses as provider id. Server is a small JDK HTTP endpoint whose address can
 * be passed to configure(). find(), tap(), choose() and confirm() act on the views and popups on
 * screen, and each action ends with idle() so posted work runs before the next step.
 */
package com.lorbefen.homegenieplus;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import com.sun.net.httpserver.HttpServer;
import java.util.concurrent.TimeUnit;

/** Issue 10 test helpers: configure the manager as the connection setup does, find and tap views by their text. */
final class Panel {

	private Panel() {
	}

	/** Saves an enabled server connection (pointed at loopback) through the manager, as the connection setup does. */
	static void configure(Group... groups) {
		configure(new ArrayList<>(), groups);
	}

	/** The same, with local modules the manager already holds (as if loaded from storage) for the groups to show. */
	static void configure(List<Module> localModules, Group... groups) {
		// A fixed loopback address with no server modules, for tests that start no Server.
		configure("127.0.0.1:9", new ArrayList<>(), localModules, groups);
	}

	/** The same, for a server at this address that has these modules. */
	static void configure(String address, List<Module> serverModules, List<Module> localModules, Group... groups) {
		Context context = RuntimeEnvironment.getApplication();
		HomeGenieManager manager = HomeGenieManager.getInstance();
		manager.loadConfiguration(context);
		// Added before saveConnector(), so the groups can refer to modules the manager already
		// holds.
		manager.getModules().addAll(localModules);
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.serviceId = "loopback";
		settings.name = "Loopback";
		settings.set("SERVER_ADDRESS", address);
		settings.set("ENABLED", true);
		// The varargs and lists are copied into new ArrayLists, so the manager gets growable lists
		// rather than the fixed-size view that Arrays.asList returns.
		manager.saveConnector(settings, new ArrayList<>(Arrays.asList(groups)), new ArrayList<>(serverModules));
	}

	/** A module of the loopback server. */
	static Module serverModule(String address, String name, String deviceType) {
		Module module = new Module();
		module.setProviderId("loopback");
		module.Domain = "HomeAutomation.ZWave";
		module.Address = address;
		module.Name = name;
		module.DeviceType = deviceType;
		return module;
	}

	/** A server on loopback that records the requests it gets and answers the paths it is given. */
	static final class Server implements AutoCloseable {
		private final HttpServer http;
		final List<String> requests = new CopyOnWriteArrayList<>();
		final Map<String, String> replies = new ConcurrentHashMap<>();

		Server() throws IOException {
			// Port 0 lets the system pick a free port; address() reads back the port that was
			// bound.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				byte[] body = exchange.getRequestBody().readAllBytes();
				// Recorded as "METHOD path body", e.g. "GET
				// /api/HomeAutomation.ZWave/7/Control.Toggle " with an empty body after the last
				// space, so await() can match on any part.
				requests.add(exchange.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.UTF_8));
				String reply = replies.get(path);
				byte[] out = (reply != null ? reply : "").getBytes(StandardCharsets.UTF_8);
				// A path with no reply gets 404. A length of -1 tells HttpServer there is no body,
				// and it is also used for a mapped but empty reply, which then gets 200.
				exchange.sendResponseHeaders(reply != null ? 200 : 404, out.length > 0 ? out.length : -1);
				if (out.length > 0)
					exchange.getResponseBody().write(out);
				exchange.close();
			});
			http.start();
		}

		String address() {
			return "127.0.0.1:" + http.getAddress().getPort();
		}

		/** Waits (running the main looper) for a request whose text contains this, and returns it. */
		String await(String contains) throws InterruptedException {
			// Gives up after 90 s of wall time. Each round sleeps 50 ms and then runs 1 s of main
			// looper time, so the app work that leads to the request can go ahead.
			for (long deadline = System.currentTimeMillis() + 90000; System.currentTimeMillis() < deadline; ) {
				for (String request : requests)
					if (request.contains(contains))
						return request;
				Thread.sleep(50);
				idle();
			}
			throw new AssertionError("no request with " + contains + " in " + requests);
		}

		@Override
		public void close() {
			http.stop(0);
		}
	}

	/** Ends a test's app process: the manager, and Fresco with the flag MainActivity keeps for the process's lifetime. */
	static void shutDown() throws Exception {
		com.lorbefen.homegenieplus.server.StandIn.resetApp();
	}

	/** A module of the local connector, as the phone-sensors manager creates it. */
	static Module localModule(String address, String name) {
		Module module = new Module();
		module.setConnector(HomeGenieManager.getInstance().getLocalServiceConnector());
		module.setProviderId("homegenie.local");
		module.Domain = "HomeGenie.Local";
		module.Address = address;
		module.Name = name;
		module.DeviceType = "Sensor";
		return module;
	}

	/** A dashboard with these modules. */
	static Group group(String name, Module... modules) {
		Group group = new Group();
		group.Name = name;
		group.Modules.addAll(Arrays.asList(modules));
		return group;
	}

	/** The visible view showing exactly this text, or null. */
	static TextView find(View root, String text) {
		// A hidden or gone view ends the search for its whole subtree, so text inside a hidden
		// parent is never found.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		// contentEquals needs the whole text to match, not a part of it; the first match in child
		// order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Taps the text's nearest clickable view (its row), as a finger would. */
	static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no '" + text + "' on screen: " + ScreenReport.visibleTexts(activity));
		// Climbs from the label to the first ancestor with a click listener, such as the list row
		// that holds it.
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/** Picks the item with this title in the popup menu now shown. */
	static void choose(String title) {
		// Reads the most recent popup Robolectric recorded, so call this right after the tap that
		// opened the menu.
		PopupWindow popup = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = findList(popup.getContentView());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.contentEquals(((MenuItem) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(null, i, 0);
				idle();
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** Presses OK on the confirmation dialog now shown. */
	static void confirm() {
		((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first like find(), but with no visibility check; returns the first ListView it meets.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The picture the screen saver shows now, or null when it is not on screen. */
	static String screenSaverPicture(Activity main) {
		android.view.ViewGroup host = main.findViewById(R.id.fragment_screensaver);
		if (host.getChildCount() == 0)
			return null;
		Object controller = ((com.facebook.drawee.view.SimpleDraweeView) host.findViewById(R.id.screen_saver_picture)).getController();
		// The picture comes from the controller's toString(): the text after "uri=" up to the next
		// comma, or "" when there is no match; an empty host gives null above.
		java.util.regex.Matcher uri = java.util.regex.Pattern.compile("uri=([^,]+)").matcher(String.valueOf(controller));
		return uri.find() ? uri.group(1) : "";
	}

	static void idle() {
		// Runs one second of the main looper's simulated time, so posted and delayed work due
		// within it executes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
