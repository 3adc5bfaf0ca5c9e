/*
 * Drives UPnP discovery and media features against devices registered directly in Cling's shared
 * registry. Tests launch the app as the launcher does and add a connector for a device with
 * configure(). They then open the dashboard or the media server browser and check screens, plus
 * the renderer device's transport state and volume. bindServices lets activities bind the UPnP and
 * serial services. tearDown removes all registered devices and resets the app, so each test starts
 * like a new process. The movie lookup tests route HTTP through a local socket that answers a
 * single request.
 */
package com.lorbefen.homegenieplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.UpnpMediaController;
import com.lorbefen.homegenie.core.connectors.api.CommonApi;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenieplus.mediaserver.MediaServerActivity;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenieplus.utility.bluetooth.SerialService;
import com.lorbefen.homegenieplus.utility.bluetooth.ble.BLESerialService;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.standin.MediaRendererDevice;
import org.fourthline.cling.standin.MediaServerDevice;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** UPnP discovery and media: discovery screen, media connection, browsing a server, a renderer card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpnpMediaTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Devices added to this registry are the ones the discovery screen and the UPnP controllers
	 * see in these tests.
	 */
	private final Registry registry = AndroidUpnpServiceImpl.getSharedRegistry();

	/** Robolectric binds a service only to a binder registered for its intent: each service's own. */
	@Before
	public void bindServices() {
		// Each service instance is created and bound here, and the binder it returns is registered
		// for bind intents naming that service's class.
		for (Class<? extends Service> type : List.of(AndroidUpnpServiceImpl.class, SerialService.class, BLESerialService.class)) {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
					new ComponentName(app, type), Robolectric.setupService(type).onBind(new Intent(app, type)));
		}
	}

	/** Ends the test's app process: its UPnP devices, the manager, Fresco with the flag MainActivity keeps for the process. */
	@After
	public void tearDown() throws Exception {
		// The registry is shared across tests, so every remote device is removed to leave it empty
		// for the next one.
		for (RemoteDevice device : registry.getRemoteDevices())
			registry.removeDevice(device);
		com.lorbefen.homegenieplus.server.StandIn.resetApp();
	}

	private static RemoteDevice device(String name, String model, String description, String presentation, String udn, String... services) throws Exception {
		RemoteService[] list = new RemoteService[services.length];
		for (int i = 0; i < services.length; i++)
			list[i] = new RemoteService(new ServiceType("schemas-upnp-org", services[i], 1), new ServiceId("upnp-org", services[i]));
		return new RemoteDevice(new RemoteDeviceIdentity(new UDN(udn), new URL("http://127.0.0.1:5000/" + udn + ".xml")),
				new DeviceType("schemas-upnp-org", "Basic", 1),
				new DeviceDetails(name, new ModelDetails(model, description), presentation == null ? null : URI.create(presentation)), list);
	}

	private File mediaFolder() throws Exception {
		// Tree: Movies/Big Buck Bunny.mp4, an Empty folder, and song.mp3. The browser lists files
		// without their extension, as "song".
		File root = folder.newFolder("media");
		new File(root, "Movies").mkdir();
		new File(root, "Movies/Big Buck Bunny.mp4").createNewFile();
		new File(root, "Empty").mkdir();
		new File(root, "song.mp3").createNewFile();
		return root;
	}

	/**
	 * Five rounds of 300 ms of main-looper time, each followed by 100 ms of real sleep, so that
	 * work on other threads can post results and the looper then runs them.
	 */
	private static void idle() {
		for (int i = 0; i < 5; i++) {
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			try { Thread.sleep(100); } catch (InterruptedException ignored) { }
		}
	}

	/** Starts the app as the launcher does and follows the activities it starts; returns the last one's controller. */
	private static ActivityController<? extends Activity> launchApp() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(next, 0);
		next.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		ActivityController<? extends Activity> controller = null;
		// The loop ends when an activity starts nothing or starts an intent without a component.
		while (next != null && next.getComponent() != null) {
			controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
			idle();
			next = shadowOf(controller.get()).getNextStartedActivity();
		}
		return controller;
	}

	/** Adds the connection of a discovered device as discovery does, then runs its editor: all modules, done. */
	private static Activity configure(RemoteDevice device) throws Exception {
		Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
		settings.name = device.getDetails().getFriendlyName();
		settings.className = UpnpMediaController.class.getCanonicalName();
		// The service id is the device's UDN identifier string. It is stored both as the
		// connector's serviceId and as its SERVICE_ID setting.
		settings.serviceId = device.getIdentity().getUdn().getIdentifierString();
		settings.set(UpnpMediaController.SERVICE_ADDRESS, "127.0.0.1");
		settings.set(UpnpMediaController.SERVICE_ID, settings.serviceId);
		// The connector is added and enabled before its editor opens.
		HomeGenieManager.getInstance().addConnector(settings).setEnabled(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.lorbefen.homegenieplus.connectors.upnp.mediaserver.ConfigureActivity.class);
		intent.putExtra("settings", settings);
		Activity editor = Robolectric.buildActivity(com.lorbefen.homegenieplus.connectors.upnp.mediaserver.ConfigureActivity.class, intent).setup().get();
		idle();
		ScreenReport.print(editor, "upnp-editor");
		// Toggle-all is pressed only when the modules list exists and has more than one row.
		if (editor.findViewById(R.id.modules) != null && ((se.emilsjolander.stickylistheaders.StickyListHeadersListView) editor.findViewById(R.id.modules)).getAdapter().getCount() > 1)
			editor.findViewById(R.id.button_toggleall).performClick();
		// Done closes the editor; the caller checks isFinishing.
		editor.findViewById(R.id.done).performClick();
		return editor;
	}

	/** The dashboard with the module cards, as the app shows it. */
	private static ActivityController<MainActivity> dashboard() {
		org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true); // else the system's screen for them opens first
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	/** Taps the nearest clickable view around the visible text. */
	private static void tap(View root, String text) {
		View view = find(root, text);
		assertTrue("no " + text + " on screen", view != null);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		idle();
	}

	/**
	 * Depth-first search for exact text equality that skips invisible subtrees. Returns the first
	 * match or null.
	 */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The dashboard's media-receiver card (with a volume slider) or media-server card. */
	private static View card(Activity main, boolean receiver) {
		List<View> all = new ArrayList<>();
		all.add(main.getWindow().getDecorView());
		for (int i = 0; i < all.size(); i++) {
			View view = all.get(i);
			if (view.getVisibility() == View.VISIBLE && view.findViewById(R.id.container_header) != null
					&& (view.findViewById(R.id.volume_slider) != null) == receiver && view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)
				return view;
			if (view instanceof android.view.ViewGroup)
				for (int c = 0; c < ((android.view.ViewGroup) view).getChildCount(); c++)
					all.add(((android.view.ViewGroup) view).getChildAt(c));
		}
		return null;
	}

	/** Connects the stand-in server and renderer and opens the server's card on the dashboard. */
	private Activity openMediaServer(MediaRendererDevice renderer, boolean tmdb) throws Exception {
		MediaServerDevice server = new MediaServerDevice("Media Library", "server-1", mediaFolder());
		registry.addDevice(server);
		registry.addDevice(renderer);
		android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_widget_media_disable_tmdb", !tmdb).commit();
		launchApp();
		configure(server);
		configure(renderer);
		MainActivity main = dashboard().get();
		card(main, false).findViewById(R.id.container_header).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity browser = Robolectric.buildActivity(MediaServerActivity.class, next).setup().get();
		idle();
		return browser;
	}

	@Test
	public void discoveryListsTypesAndAddsSelectedConnections() throws Exception {
		registry.addDevice(device("HomeGenie: Home", "HomeGenie", "Automation server", "http://127.0.0.1:8080", "hg-1"));
		registry.addDevice(device("HomeGenie:mini Kitchen", "HomeGenie Mini", "Mini device", "http://127.0.0.1:8081", "mini-1"));
		registry.addDevice(new MediaServerDevice("Media Library", "server-1", mediaFolder()));
		// The router's WANIPConnection service makes it the unsupported entry, shown at alpha 0.5.
		registry.addDevice(device("Router", "Gateway", "Internet gateway", "http://127.0.0.1:8082", "router-1", "WANIPConnection"));

		ActivityController<? extends Activity> connections = launchApp();
		assertEquals(SetupConnectionsActivity.class, connections.get().getClass());
		// The discovery action starts SetupDiscoveryActivity, which is built from that started
		// intent.
		connections.get().findViewById(R.id.action_discovery).performClick();
		Intent next = shadowOf(connections.get()).getNextStartedActivity();
		Activity discovery = Robolectric.buildActivity(SetupDiscoveryActivity.class, next).setup().get();
		idle();
		ScreenReport.print(discovery, "discovery");

		ListView list = discovery.findViewById(R.id.services);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built straight from the adapter, so every row is checked whether or not it
			// is on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | " + ((TextView) row.findViewById(R.id.address)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.description)).getText() + " | " + row.getAlpha());
			row.performClick();
			// A row with alpha below 1 marks an unsupported device. Clicking it shows a dialog,
			// which is closed before the next row.
			if (row.getAlpha() < 1f) { // unsupported: a feature request is offered instead
				assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
				org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
			}
		}
		// Sets are compared, so the order of rows is not checked. The media server row has no
		// presentation URL and shows the plain address 127.0.0.1.
		assertEquals(new java.util.HashSet<>(List.of("HomeGenie: Home | http://127.0.0.1:8080 | Automation server | 1.0",
				"HomeGenie:mini Kitchen | http://127.0.0.1:8081 | Mini device | 1.0",
				"Media Library | 127.0.0.1 | Media server of media | 1.0",
				"Router | http://127.0.0.1:8082 | Internet gateway | 0.5")), new java.util.HashSet<>(rows));
		discovery.findViewById(R.id.done).performClick();
		// Done finishes discovery and returns to Connections.
		assertTrue(discovery.isFinishing());

		// Back on Connections, each new connection's editor opens in turn.
		List<String> editors = new ArrayList<>();
		// Each pause and resume of Connections starts the editor of the next new connection. Three
		// rounds cover the three supported devices.
		for (int i = 0; i < 3; i++) {
			connections.pause().resume();
			idle();
			Intent editor = shadowOf(connections.get()).getNextStartedActivity();
			editors.add(editor.getComponent().getClassName());
		}
		System.out.println("Editors: " + editors);
		assertTrue(editors.toString(), editors.contains(com.lorbefen.homegenieplus.connectors.upnp.mediaserver.ConfigureActivity.class.getName()));
		// The three editors started must all be different activities.
		assertEquals(3, new java.util.HashSet<>(editors).size());
		assertEquals(4, HomeGenieManager.getInstance().getConnectors().size()); // the local one and the three new
	}

	@Test
	public void mediaConnectionListsServicesAsModulesAndShowsCards() throws Exception {
		// A single device with four services and no presentation URL.
		RemoteDevice box = device("Media Box", "Box", "Server and renderer", null, "box-1", "ContentDirectory", "AVTransport", "RenderingControl", "ConnectionManager");
		registry.addDevice(box);
		launchApp();
		Activity editor = configure(box);
		List<String> texts = ScreenReport.visibleTexts(editor);
		assertTrue(texts.toString(), texts.contains("UPnP/DLNA") && texts.contains("Media Box"));
		// configure() pressed Done, so the editor is finishing.
		assertTrue(editor.isFinishing());

		List<String> saved = new ArrayList<>();
		for (Module module : HomeGenieManager.getInstance().getModules())
			if (module.getProviderId().equals("box-1"))
				saved.add(module.Domain + "/" + module.Address + " " + module.DeviceType + " " + module.getParameter("Widget.DisplayModule").Value);
		// Only ContentDirectory and AVTransport become modules, with address "<service>:<udn>".
		// The other two services add none.
		assertEquals(List.of("HomeAutomation.Upnp/ContentDirectory:box-1 MediaTransmitter homegenie/generic/mediaserver",
				"HomeAutomation.Upnp/AVTransport:box-1 MediaReceiver homegenie/generic/mediareceiver"), saved);

		Activity main = dashboard().get();
		ScreenReport.print(main, "upnp-dashboard");
		// Both cards are on the dashboard: the receiver has the volume slider, and the server has
		// the header.
		assertTrue(main.findViewById(R.id.volume_slider) != null);
		assertTrue(main.findViewById(R.id.container_header) != null);
	}

	@Test
	public void browseServerAndPlayOnRenderer() throws Exception {
		MediaRendererDevice tv = new MediaRendererDevice("Living Room TV", "tv-1");
		Activity browser = openMediaServer(tv, false);
		ScreenReport.print(browser, "media-root");
		List<String> texts = ScreenReport.visibleTexts(browser);
		// The root listing shows the server name, both folders and the song without its extension.
		assertTrue(texts.toString(), texts.containsAll(List.of("Media Library", "Empty", "Movies", "song")));

		tap(browser.getWindow().getDecorView(), "Movies");
		texts = ScreenReport.visibleTexts(browser);
		// Inside Movies only its file is listed.
		assertTrue(texts.toString(), texts.contains("Big Buck Bunny") && !texts.contains("song"));
		View root = browser.getWindow().getDecorView();
		View row = find(root, "Big Buck Bunny");
		// Climbs from the title to the list row to reach that row's info button.
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
			row = (View) row.getParent();
		row.findViewById(R.id.file_info).performClick();
		idle();
		// The info dialog is the fragment tagged "mediaInfo".
		androidx.fragment.app.DialogFragment info = (androidx.fragment.app.DialogFragment) ((MediaServerActivity) browser).getSupportFragmentManager().findFragmentByTag("mediaInfo");
		assertTrue(find(info.getView(), "Big Buck Bunny") != null);
		info.dismiss();

		browser.findViewById(R.id.button_renderer).performClick();
		idle();
		androidx.fragment.app.DialogFragment select = (androidx.fragment.app.DialogFragment) ((MediaServerActivity) browser).getSupportFragmentManager().findFragmentByTag("mediaRenderer");
		ListView renderers = select.getView().findViewById(R.id.renderer_select_list);
		// Picks the second row of the renderer list.
		renderers.performItemClick(renderers.getAdapter().getView(1, null, renderers), 1, 1);
		select.getView().findViewById(R.id.button_control).performClick();
		idle();
		// After the choice, the renderer button shows the chosen renderer's name.
		assertEquals("Living Room TV", ((TextView) browser.findViewById(R.id.button_renderer)).getText().toString());

		tap(root, "Big Buck Bunny");
		// The renderer receives a URI ending with the file's path under /media/, with the space
		// encoded as %20.
		assertTrue(tv.getUri(), tv.getUri().endsWith("/media/Movies/Big%20Buck%20Bunny.mp4"));
		assertEquals("PLAYING", tv.getTransportState());
		browser.findViewById(R.id.button_pause).performClick();
		idle();
		assertEquals("PAUSED_PLAYBACK", tv.getTransportState());

		// Back moves up to the root folder, which lists song again, and the browser stays open.
		browser.onBackPressed();
		idle();
		texts = ScreenReport.visibleTexts(browser);
		assertTrue(texts.toString(), texts.contains("song") && !browser.isFinishing());
	}

	@Test
	public void rendererCardShowsMediaAndControlsRenderer() throws Exception {
		MediaRendererDevice tv = new MediaRendererDevice("Living Room TV", "tv-1");
		Activity browser = openMediaServer(tv, false);
		browser.findViewById(R.id.button_renderer).performClick();
		idle();
		androidx.fragment.app.DialogFragment select = (androidx.fragment.app.DialogFragment) ((MediaServerActivity) browser).getSupportFragmentManager().findFragmentByTag("mediaRenderer");
		ListView renderers = select.getView().findViewById(R.id.renderer_select_list);
		renderers.performItemClick(renderers.getAdapter().getView(1, null, renderers), 1, 1);
		// This time the choice is confirmed with OK rather than with the control button.
		select.getView().findViewById(R.id.button_ok).performClick();
		idle();
		tap(browser.getWindow().getDecorView(), "song");
		// The song was tapped for the renderer, and the browser is closed before the dashboard
		// opens.
		browser.finish();

		Activity main = dashboard().get();
		View card = card(main, true);
		ScreenReport.print(main, "upnp-renderer-card");
		// The receiver card shows the playing title, and the volume slider starts at 50.
		assertEquals("song", ((TextView) card.findViewById(R.id.media_title)).getText().toString());
		com.google.android.material.slider.Slider volume = card.findViewById(R.id.volume_slider);
		assertEquals(50f, volume.getValue(), 0f);

		card.findViewById(R.id.button_pause).performClick();
		idle();
		assertEquals("PAUSED_PLAYBACK", tv.getTransportState());
		card.findViewById(R.id.button_stop).performClick();
		idle();
		assertEquals("STOPPED", tv.getTransportState());
		card.findViewById(R.id.button_play).performClick();
		idle();
		assertEquals("PLAYING", tv.getTransportState());

		// A tap at 30% of the slider's width moves its value away from 50. The device's volume
		// must then equal the rounded slider value.
		float y = volume.getHeight() / 2f, x = volume.getWidth() * 0.3f;
		volume.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		volume.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertEquals(Math.round(volume.getValue()), tv.getVolume());
		assertTrue(String.valueOf(tv.getVolume()), tv.getVolume() != 50);
	}

	@Test
	public void emptyFolderAndRendererGone() throws Exception {
		MediaRendererDevice tv = new MediaRendererDevice("Living Room TV", "tv-1");
		Activity browser = openMediaServer(tv, false);
		tap(browser.getWindow().getDecorView(), "Empty");
		// The empty folder shows only the title, the folder name and "This device", and lists no
		// items.
		assertEquals(List.of("Media Library", "Empty", "This device"), ScreenReport.visibleTexts(browser));

		registry.removeDevice(tv);
		// The renderer module address is "AVTransport:" followed by the UDN, in the
		// HomeAutomation.Upnp domain.
		Module renderer = HomeGenieManager.getInstance().getModule("tv-1", "HomeAutomation.Upnp", "AVTransport:tv-1");
		RequestResult result = renderer.control(CommonApi.AvMedia_Play);
		// With the device gone from the registry, Play fails with a "not available" reply.
		assertTrue(!result.Success && result.ResponseBody.contains("not available"));
		// Nothing was played in this test, so the state is still NO_MEDIA_PRESENT.
		assertEquals("NO_MEDIA_PRESENT", tv.getTransportState());
	}

	/** The TMDB lookup goes through a loopback proxy that refuses the placeholder key: the item stays as it was. */
	@Test
	public void failedMovieLookupLeavesItemAsItWas() throws Exception {
		// A copy-on-write list, because the proxy thread adds to it while the test thread reads
		// it.
		List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
		Activity browser = moviesWithLookupReply("401 Unauthorized", "{\"status_code\":7,\"status_message\":\"Invalid API key\"}", requests);
		// Exactly one request reaches the proxy, and its request line holds the search URL.
		assertTrue(requests.toString(), requests.size() == 1 && requests.get(0).contains("api.themoviedb.org/3/search/multi"));
		// The movie row keeps its plain file name and gains nothing from the refused lookup.
		assertEquals(List.of("Media Library", "Movies", "This device", "Big Buck Bunny"), ScreenReport.visibleTexts(browser));
	}

	/** A result whose poster_path is JSON null (no poster) is passed over for the next one. */
	@Test
	public void movieLookupTakesTheFirstResultWithAPoster() throws Exception {
		// The first result has a JSON null poster_path, and the second has a poster and an
		// overview.
		Activity browser = moviesWithLookupReply("200 OK", "{\"results\":[{\"poster_path\":null,\"overview\":\"No poster\"},"
				+ "{\"poster_path\":\"/bunny.jpg\",\"overview\":\"A giant rabbit\"}]}", new ArrayList<>());
		View row = find(browser.getWindow().getDecorView(), "Big Buck Bunny");
		while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView))
			row = (View) row.getParent();
		row.findViewById(R.id.file_info).performClick();
		idle();
		androidx.fragment.app.DialogFragment info = (androidx.fragment.app.DialogFragment) ((MediaServerActivity) browser).getSupportFragmentManager().findFragmentByTag("mediaInfo");
		// The info dialog shows the overview of the second result, the first one that has a
		// poster.
		assertTrue(find(info.getView(), "A giant rabbit") != null);
	}

	/** Opens Movies with the TMDB lookup answered, through a loopback proxy, with the given status and body. */
	private Activity moviesWithLookupReply(String status, String body, List<String> requests) throws Exception {
		// Port 0 takes a free port on the loopback address only, with a backlog of 5.
		try (java.net.ServerSocket proxy = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			// Answers exactly one connection: records its first line, writes the reply, then
			// closes the socket.
			Thread answer = new Thread(() -> {
				try (java.net.Socket socket = proxy.accept()) {
					// Through a proxy the request line carries the full URL, which is what the
					// assertions search.
					requests.add(new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine());
					// Content-Length uses body.length(). That equals the byte count because the
					// bodies passed in are plain ASCII.
					socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
							+ body.length() + "\r\nConnection: close\r\n\r\n" + body).getBytes());
				} catch (Exception ignored) { }
			});
			answer.start();
			// These JVM-wide properties route HTTP requests to the local socket. The finally block
			// clears them so later tests connect directly.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			Activity browser = openMediaServer(new MediaRendererDevice("Living Room TV", "tv-1"), true);
			tap(browser.getWindow().getDecorView(), "Movies");
			// Waits up to 5 s for the single reply to be written before idling the UI.
			answer.join(5000);
			idle();
			return browser;
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void rendererPickerClosesWhenTheScreenIsRecreated() throws Exception {
		Activity browser = openMediaServer(new MediaRendererDevice("Living Room TV", "tv-1"), false);
		browser.findViewById(R.id.button_renderer).performClick();
		idle();
		// Robolectric's recreate replaces the activity instance, so the old reference no longer
		// shows the current screen.
		browser.recreate();
		idle();
		// The shadow's private controller field is read to reach the current activity after
		// recreation.
		ActivityController<?> controller = org.robolectric.util.ReflectionHelpers.getField(shadowOf(browser), "controller");
		idle();
		// The renderer picker opened before recreation must not be restored with the new screen.
		assertEquals(null, ((MediaServerActivity) controller.get()).getSupportFragmentManager().findFragmentByTag("mediaRenderer"));
	}
}
