/*
 * End-to-end Robolectric tests that walk the app as a user would. Each test prepares preferences,
 * sensors or a loopback server, then starts the app from StartupActivity or by relaunching after
 * adding a server. It then taps views, drawer items and menus through Panel and checks screens,
 * stored preferences, sent requests and started intents. Robolectric records started activities
 * instead of launching them, so each next screen is read from the shadow and built or followed by
 * hand. tearDown() resets the app after every test so state does not leak between tests.
 */
package com.lorbefen.homegenieplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.adevinta.leku.LocationPickerActivity;
import com.github.nisrulz.sensey.Sensey;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenieplus.server.StandIn;

import standin.server.AutomationServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The jobs of issue 10 run as a user would: dashboards, preferences, screen saver, sensors, shortcuts, location, drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelJobsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Panel.shutDown();
	}

	private Activity start() throws Exception {
		org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true); // else the system's screen for them opens first
		// Returns the activity reached from StartupActivity, which the tests treat as the main
		// screen.
		return ScreenReport.follow(new Intent(context, StartupActivity.class));
	}

	/**
	 * Triggers the drawer item's action directly, without opening the drawer, then idles so the
	 * resulting intent is recorded.
	 */
	private static void drawer(Activity main, int item) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		Panel.idle();
	}

	@Test
	public void dashboardsSetupAddsChoosesWallpaperDisablesAndDeletes() throws Exception {
		// Turned on so the editor lists "Local Sensors", which the test taps below.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("Preferences.LocalService.SensorsModule", true).commit();
		Panel.configure();
		// An enabled program, so the editor's programs tab has "Night lights" to add.
		HomeGenieManager.getInstance().addProgram("Night lights").getSettings().set("ENABLED", true);
		Activity main = start();
		drawer(main, R.id.action_edit_dashboards);
		// The drawer only records the intent; the dashboards screen is built from it and taken
		// through its lifecycle with setup().
		ActivityController<SetupDashboardsActivity> setup = Robolectric.buildActivity(SetupDashboardsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Panel.idle();

		// + : a new dashboard named Kitchen with the phone's sensors, a program and a picked wallpaper
		setup.get().findViewById(R.id.setup_fab).performClick();
		ActivityController<SetupEditDashboardActivity> edit = Robolectric.buildActivity(SetupEditDashboardActivity.class,
				shadowOf(setup.get()).getNextStartedActivity()).setup();
		SetupEditDashboardActivity editor = edit.get();
		Panel.idle();
		((EditText) editor.findViewById(R.id.edit_name)).setText("Kitchen");
		ScreenReport.print(editor, "dashboard-edit-modules");
		edit.pause().resume(); // the wallpaper page resumes too and leaves the button to this page
		Panel.idle();
		// On the first tab the fab opens the list of modules to add, and "Local Sensors" is tapped
		// in it.
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		Panel.tap(editor, "Local Sensors");
		((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(1, false);
		Panel.idle();
		// Tab 1 is the programs tab; the same fab opens the program list there.
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		Panel.tap(editor, "Night lights");
		((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(2, false);
		Panel.idle();
		ScreenReport.print(editor, "dashboard-edit-wallpaper");
		// The picker's answer is faked by returning this content URI to the intent the fab
		// started.
		Uri photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
		// Two rounds: the first sets the wallpaper and then clears it, which checks that the fab
		// toggles; the second sets it again so that it is kept.
		for (int pick = 0; pick < 2; pick++) {
			editor.findViewById(R.id.group_fab).performClick();
			shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
			Panel.idle();
			assertEquals(photo.toString(), editor.getGroup().Wallpaper);
			if (pick == 0) {
				editor.findViewById(R.id.group_fab).performClick(); // the same button now clears it
				assertEquals("", editor.getGroup().Wallpaper);
			}
		}
		ScreenReport.print(editor, "dashboard-edit");
		// Back closes the editor; the dashboard it built is checked on the list below.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());

		// The list screen is paused and resumed as on return from the editor, and it must then
		// show Kitchen with one module and one program.
		setup.pause().resume();
		Panel.idle();
		ScreenReport.print(setup.get(), "dashboards");
		assertTrue(ScreenReport.visibleTexts(setup.get()).contains("Kitchen"));
		assertTrue(ScreenReport.visibleTexts(setup.get()).contains("1 module, 1 program."));
		// Kitchen is the manager's first group, since configure() was given no groups.
		Group kitchen = HomeGenieManager.getInstance().getGroups().get(0);
		assertEquals(photo.toString(), kitchen.Wallpaper);

		// row menu: disable, then enable again
		Panel.tap(setup.get(), "Kitchen");
		Panel.choose("Disable");
		// A disabled dashboard's summary is prefixed with "disabled, ".
		assertTrue(ScreenReport.visibleTexts(setup.get()).contains("disabled, 1 module, 1 program."));
		Panel.tap(setup.get(), "Kitchen");
		Panel.choose("Enable");

		// back: the main screen shows the dashboard, and it was saved
		setup.get().onBackPressed();
		setup.pause();
		// Stored groups are polled rather than read once, so the test tolerates a save that
		// completes after the pause.
		StandIn.waitFor("dashboards saved", () -> !StorageHelper.loadGroups(context).isEmpty()
				&& "Kitchen".equals(StorageHelper.loadGroups(context).get(0).Name));
		Activity main2 = ScreenReport.follow(shadowOf(setup.get()).getNextStartedActivity());
		ScreenReport.print(main2, "main-dashboard");
		assertTrue(ScreenReport.visibleTexts(main2).contains("Kitchen"));
	}

	@Test
	public void aDefaultProgramAddedInTheEditorRunsFromTheProgramsSheet() throws Exception {
		AutomationServer server = StandIn.start("admin", "secret");
		try {
			// Tab 1 is the programs tab, so "All lights off" is added as a program to the first
			// dashboard.
			Activity main = addToDashboard(StandIn.addServerAndRelaunch(server, false), 1, "All lights off");
			main.findViewById(R.id.button_dashboard_programs_fab).performClick();
			Panel.idle();
			// The programs sheet is found by its fragment tag and searched from its dialog's own
			// window, which is apart from the activity's view tree.
			View sheet = ((DialogFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("bottomSheetPrograms"))
					.getDialog().getWindow().getDecorView();
			assertNotNull(Panel.find(sheet, "All lights off"));
			sheet.findViewById(R.id.container_item_button).performClick();
			// Polls appValue(), which gives null until a module named "All lights off" carries
			// Program.Status, until that status is "Idle".
			StandIn.waitFor("program run", () -> "Idle".equals(appValue("All lights off", "Program.Status")));
			// The run's effect is checked on the server: both modules must now report Status.Level
			// 0.
			assertTrue(StandIn.get(server, "HomeAutomation.HomeGenie/Config/Modules.Get/HomeAutomation.ZWave/3").contains("{\"Name\":\"Status.Level\",\"Value\":\"0\""));
			assertTrue(StandIn.get(server, "HomeAutomation.HomeGenie/Config/Modules.Get/HomeAutomation.PhilipsHue/1").contains("{\"Name\":\"Status.Level\",\"Value\":\"0\""));
		} finally {
			server.stop();
		}
	}

	@Test
	public void thePhoneSensorsModuleAddedInTheEditorShowsLiveOnItsCard() throws Exception {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE));
		RuntimeEnvironment.setQualifiers("+h1600dp");
		AutomationServer server = StandIn.start("admin", "secret");
		try {
			Activity main = StandIn.addServerAndRelaunch(server, false);
			drawer(main, R.id.action_setup);
			ActivityController<SetupPreferencesActivity> prefs = Robolectric.buildActivity(SetupPreferencesActivity.class,
					shadowOf(main).getNextStartedActivity()).setup();
			// The sensors module is switched on through its preference screen rather than preset.
			// Back, pause and stop then lead to the activity the screen starts, which is followed
			// as the new main screen.
			prefs.get().findViewById(R.id.enable_device_sensors_module).performClick();
			prefs.get().onBackPressed();
			prefs.pause().stop();
			main = addToDashboard(ScreenReport.follow(shadowOf(prefs.get()).getNextStartedActivity()), 0, "Local Sensors");
			// One temperature reading and one shake, fed to the first registered listeners, must
			// appear on the card as "21.5°" and "Detected".
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)).setValues(new float[]{21.5f}).setTimestamp(1).build());
			Sensey.getInstance().getShakeListeners().get(0).onShakeDetected();
			Activity shown = main;
			// Copied into an effectively final local for the lambda; the condition is polled until
			// all the texts are visible.
			StandIn.waitFor("sensor card", () -> ScreenReport.visibleTexts(shown).containsAll(Arrays.asList("Local Sensors", "Temperature", "21.5°", "ShakeGesture", "Detected")));
		} finally {
			server.stop();
		}
	}

	/** Drawer → Dashboards → the first dashboard's Edit → the tab → + → taps the text; back on the main screen, returned. */
	private Activity addToDashboard(Activity main, int tab, String text) throws Exception {
		// Needs a dashboard row named "Living Room" on screen; tab 0 lists modules and tab 1 lists
		// programs.
		drawer(main, R.id.action_edit_dashboards);
		ActivityController<SetupDashboardsActivity> setup = Robolectric.buildActivity(SetupDashboardsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Panel.idle();
		Panel.tap(setup.get(), "Living Room");
		Panel.choose("Edit");
		SetupEditDashboardActivity editor = Robolectric.buildActivity(SetupEditDashboardActivity.class,
				shadowOf(setup.get()).getNextStartedActivity()).setup().get();
		Panel.idle();
		((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
		Panel.idle();
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		Panel.tap(editor, text);
		// Backing out of the editor and the list, then pausing the list, leads to the main screen
		// the list starts, which is followed and returned.
		editor.onBackPressed();
		setup.get().onBackPressed();
		setup.pause();
		return ScreenReport.follow(shadowOf(setup.get()).getNextStartedActivity());
	}

	/**
	 * Returns the value from the first module with this name that has the parameter, or null, so a
	 * waitFor condition stays false until the value appears.
	 */
	private static String appValue(String name, String parameter) {
		for (Module m : HomeGenieManager.getInstance().getModules())
			if (name.equals(m.Name) && m.getParameter(parameter) != null) return m.getParameter(parameter).Value;
		return null;
	}

	@Test
	public void preferencesAreSavedAndTakeEffect() throws Exception {
		Panel.configure();
		Activity main = start();
		drawer(main, R.id.action_setup);
		ActivityController<SetupPreferencesActivity> prefs = Robolectric.buildActivity(SetupPreferencesActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Activity screen = prefs.get();
		// Each control is clicked once, and all must then read true. Dark theme has no key in the
		// check below; it is verified through the relaunched screen's theme instead.
		for (int id : new int[]{R.id.temperature_unit_f, R.id.keep_screen_on, R.id.enable_screen_saver, R.id.enable_swipe_gesture,
				R.id.enable_haptic_feedaback, R.id.enable_theme_dark, R.id.disable_media_tmdb, R.id.enable_device_sensors_module})
			screen.findViewById(id).performClick();
		screen.findViewById(R.id.select_screen_saver_pictures).performClick();
		// Two URIs, the first from newRawUri and one more item added, so the result carries a
		// ClipData of two and the row reads "Pictures (2)".
		ClipData picked = ClipData.newRawUri("", Uri.parse("content://media/picker/0/p/media/1"));
		picked.addItem(new ClipData.Item(Uri.parse("content://media/picker/0/p/media/2")));
		Intent result = new Intent();
		result.setClipData(picked);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		Panel.idle();
		ScreenReport.print(screen, "preferences");
		assertTrue(ScreenReport.visibleTexts(screen).contains("Pictures (2)"));

		screen.onBackPressed();
		// Back and stop end the screen before the stored values are read.
		prefs.pause().stop();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		for (String key : new String[]{"pref_use_fahrenheit", "pref_wake_lock_enable", "pref_screen_saver_enable", "pref_swipe_enable",
				"pref_haptic_enable", "pref_widget_media_disable_tmdb", "Preferences.LocalService.SensorsModule"})
			assertTrue(key, sp.getBoolean(key, false));
		assertEquals(2, sp.getStringSet("Preferences.ScreenSaver.Pictures", null).size());

		Activity back = ScreenReport.follow(shadowOf(screen).getNextStartedActivity());
		assertEquals(MainActivity.class, back.getClass());
		// Each setting is checked where it takes effect: keep screen on as the window flag, dark
		// theme as the theme id read by reflection, swipe as the pager's pagingEnabled field, and
		// the sensors preference as a Sensors module on the local connector.
		assertNotEquals(0, back.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(R.style.AppTheme_Dark, (int) ReflectionHelpers.callInstanceMethod(back, "getThemeResId"));
		assertTrue(ReflectionHelpers.getField(back.findViewById(R.id.pager), "pagingEnabled"));
		assertNotNull(HomeGenieManager.getInstance().getLocalServiceConnector().getModule("HomeGenie.Local", "Sensors"));
	}

	@Test
	public void screenSaverShowsThePicturesAfterTheIdleTimeUntilATouch() throws Exception {
		Set<String> pictures = new HashSet<>(Arrays.asList("content://media/picker/0/p/media/1", "content://media/picker/0/p/media/2"));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_wake_lock_enable", true)
				.putBoolean("pref_screen_saver_enable", true).putStringSet("Preferences.ScreenSaver.Pictures", pictures).commit();
		// A 30000 ms screen-off timeout, the idle time the test waits out below.
		android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		Panel.configure();
		Activity main = start();
		assertNull(Panel.screenSaverPicture(main));
		// Nothing shows before the timeout. After 30 s of looper time the saver shows one of the
		// two pictures, and 10 s later it must show the other one.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		String first = Panel.screenSaverPicture(main);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		String second = Panel.screenSaverPicture(main);
		assertTrue(first, pictures.contains(first));
		assertTrue(second, pictures.contains(second));
		assertNotEquals(first, second);
		// A touch down, here at (10, 10), must hide the saver again.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Panel.idle();
		assertNull(Panel.screenSaverPicture(main));
	}

	@Test
	public void phoneSensorsAndWifiShowLiveOnTheirCards() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Preferences.LocalService.SensorsModule", true)
				.putBoolean("pref_use_fahrenheit", true).commit();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Registered before the app starts; the readings below go to the listeners of each type's
		// default sensor.
		for (int type : new int[]{Sensor.TYPE_LIGHT, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_PRESSURE})
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		// Both modules belong to the local connector and are handed to configure() as already
		// loaded, on a dashboard named Phone.
		Module phone = Panel.localModule("Sensors", "Local Sensors"), wifi = Panel.localModule("WiFi", "Wi-Fi Sensor");
		Panel.configure(Arrays.asList(phone, wifi), Panel.group("Phone", phone, wifi));
		Activity main = start();
		assertTrue(ScreenReport.visibleTexts(main).containsAll(Arrays.asList("Phone", "Local Sensors", "Wi-Fi Sensor")));

		// Each row is {sensor type, value}; the type is stored as a float in the array and cast
		// back to int for the lookup.
		float[][] readings = {{Sensor.TYPE_LIGHT, 120}, {Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f}, {Sensor.TYPE_RELATIVE_HUMIDITY, 40}, {Sensor.TYPE_PRESSURE, 1013}};
		for (float[] reading : readings) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor((int) reading[0])).setValues(new float[]{reading[1]}).setTimestamp(1).build());
		}
		// Gestures are fired directly on the first listener of each kind that the app registered
		// with Sensey.
		Sensey.getInstance().getShakeListeners().get(0).onShakeDetected();
		Sensey.getInstance().getFlipListeners().get(0).onFaceDown();
		Sensey.getInstance().getOrientationListeners().get(0).onLeftSideUp();
		context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
		Panel.idle();
		ScreenReport.print(main, "sensors");
		// With Fahrenheit on, 21.5 °C reads 21.5 × 9 / 5 + 32 = 70.7°. 1013 is shown grouped as
		// "1,013", and one face-down flip counts as "1".
		assertTrue(ScreenReport.visibleTexts(main).containsAll(Arrays.asList("Luminance", "120", "Temperature", "70.7°", "Humidity", "40",
				"Pressure", "1,013", "ShakeGesture", "Detected", "FlipGesture", "1", "DeviceOrientation", "LeftSideUp", "CONNECTED")));
		// live: a new reading shows at once
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[]{300}).setTimestamp(2).build());
		Panel.idle();
		assertTrue(ScreenReport.visibleTexts(main).contains("300"));
	}

	@Test
	public void aToggledModuleBecomesAShortcutThatTogglesItAndTheAlarmOpensTheDashboard() throws Exception {
		try (Panel.Server server = new Panel.Server()) {
			Module lamp = Panel.serverModule("7", "Lamp", "Switch");
			// The lamp is a server module on the dashboard "Living", and the connection address
			// carries the test server's port.
			Panel.configure(server.address(), Arrays.asList(lamp), new ArrayList<>(), Panel.group("Living", lamp));
			Activity main = start();
			// Tapping the card must send Control.Toggle and also publish the module as a dynamic
			// shortcut.
			Panel.tap(main, "Lamp");
			server.await("GET /api/HomeAutomation.ZWave/7/Control.Toggle");
			List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
			assertEquals(1, shortcuts.size());
			// The id is provider id, domain and address joined by colons: "loopback",
			// "HomeAutomation.ZWave" and "7".
			assertEquals("loopback:HomeAutomation.ZWave:7", shortcuts.get(0).getId());
			assertEquals("Lamp", shortcuts.get(0).getShortLabel().toString());

			// the launcher starts the shortcut while the app runs: the lamp toggles, no dashboard opens
			server.requests.clear();
			ActivityController<StartupActivity> launched = Robolectric.buildActivity(StartupActivity.class, shortcuts.get(0).getIntent()).setup();
			server.await("GET /api/HomeAutomation.ZWave/7/Control.Toggle");
			assertTrue(launched.get().isFinishing());
			Intent next = shadowOf(launched.get()).getNextStartedActivity();
			assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
			assertNull(shadowOf(launched.get()).getNextStartedActivity());
		}
		// Sent after the server is closed; the alarm with this float ID must open the main screen
		// on the Living dashboard.
		context.sendBroadcast(new Intent(context, AlarmReceiverInner.class).putExtra("ID", 3f));
		Panel.idle();
		Activity opened = ScreenReport.follow(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(MainActivity.class, opened.getClass());
		assertTrue(ScreenReport.visibleTexts(opened).contains("Living"));
	}

	@Test
	public void thePlacePickedFromACardLocationRowIsSentToTheServerAndShown() throws Exception {
		try (Panel.Server server = new Panel.Server()) {
			// The System.Info reply gives the server's time zone and a location named Milan for
			// the card to show.
			server.replies.put("/api/HomeAutomation.HomeGenie/Config/System.Configure/System.Info", "{\"TimeZoneId\": \"Europe/Rome\", "
					+ "\"LocalTime\": \"2026-05-01T10:00:00Z\", \"Configuration\": {\"Location\": {\"latitude\": 45.46, \"longitude\": 9.19, \"name\": \"Milan\"}}}");
			Module clock = Panel.serverModule("3", "Clock", "Switch");
			clock.setParameter("Widget.OptionField.Location", "location.info:");
			Panel.configure(server.address(), Arrays.asList(clock), new ArrayList<>(), Panel.group("Home", clock));
			Activity main = start();
			server.await("System.Info");
			Panel.idle();
			Panel.tap(main, "Milan");
			ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
			// The picker is built from the intent the app started, and its result code and intent
			// are passed back to the main activity by hand.
			Activity leku = Robolectric.buildActivity(LocationPickerActivity.class, picker.intent).setup().get();
			shadowOf(main).receiveResult(picker.intent, shadowOf(leku).getResultCode(), shadowOf(leku).getResultIntent());
			// the picker stand-in hands back the place it was opened at, with no address and this device's time zone
			String zone = TimeZone.getDefault().getID();
			String set = server.await("Location.Set");
			// The POST carries the coordinates 45.46 and 9.19, and both its name and its
			// timeZoneId are the device's zone ID.
			assertTrue(set, set.startsWith("POST /api/HomeAutomation.HomeGenie/Config/System.Configure/Location.Set { \"name\": \"" + zone
					+ "\", \"latitude\": 45.46, \"longitude\": 9.19, "));
			assertTrue(set, set.contains("\"timeZoneId\": \"" + zone + "\""));
			Panel.idle();
			ScreenReport.print(main, "location");
			assertTrue(ScreenReport.visibleTexts(main).contains(zone));
			// Afterwards the row shows the zone ID instead of the old name.
			assertFalse(ScreenReport.visibleTexts(main).contains("Milan"));
		}
	}

	@Test
	public void drawerItemsStartTheirIntentsAndScreens() throws Exception {
		Panel.configure();
		Activity main = start();
		// Items that leave the app only record an intent, so the test inspects the intent instead
		// of a started screen.
		drawer(main, R.id.action_homepage);
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://project.example", web.getDataString());

		drawer(main, R.id.action_feedback);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@project.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("HomeGenie Panel feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		drawer(main, R.id.action_rateapp);
		assertEquals("market://details?id=" + context.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

		drawer(main, R.id.action_editor);
		assertEquals(ProgramListActivity.class, ScreenReport.follow(shadowOf(main).getNextStartedActivity()).getClass());
		assertFalse(main.isFinishing());

		int[] items = {R.id.action_edit_dashboards, R.id.action_connections, R.id.action_setup};
		Class<?>[] screens = {SetupDashboardsActivity.class, SetupConnectionsActivity.class, SetupPreferencesActivity.class};
		for (int i = 0; i < items.length; i++) {
			// Each item gets a fresh main screen, because these items finish the screen they are
			// chosen from.
			Activity again = ScreenReport.follow(new Intent(context, MainActivity.class));
			drawer(again, items[i]);
			assertTrue(again.isFinishing());
			assertEquals(screens[i].getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		}

		drawer(main, R.id.action_quit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void theServiceStartsOnceDrawingOverAppsIsAllowed() throws Exception {
		Panel.configure();
		Activity main = start();
		// nothing in the app asks for the permission yet; this is the request it would make
		ReflectionHelpers.callInstanceMethod(main, "checkDrawOverlayPermission");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		// Drains every service started so far and fails if MainService is among them; the loop
		// ends when getNextStartedService() returns null.
		for (Intent other; (other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			assertNotEquals(MainService.class.getName(), other.getComponent().getClassName());
		ShadowSettings.setCanDrawOverlays(true);
		// Overlays are allowed before the result arrives, and MainService must then be the next
		// service started.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
		// Created and started with flags 0 and start id 1; onBind() must return null, so the
		// service cannot be bound.
		MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
		assertNull(service.onBind(started));
	}
}
