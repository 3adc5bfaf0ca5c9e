/*
 * Robolectric tests of the dashboard panel: each one sets up groups and modules through
 * Panel.configure before any activity starts, drives the dashboards list, the dashboard editor or
 * the startup activity, then reads the outcome back from HomeGenieManager's groups, the activities
 * or the modules. Drags go either straight to an adapter's onItemMove or through real MotionEvents
 * on the list. Panel.idle is called after each UI step so the following step or assertion sees its
 * effects. tearDown calls Panel.shutDown so nothing one test configured reaches the next.
 */
package com.lorbefen.homegenieplus;

import static org.junit.Assert.*;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import co.paulburke.android.itemtouchhelperdemo.helper.ItemTouchHelperAdapter;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import static org.robolectric.Shadows.shadowOf;

/** The rules the issue 10 jobs rest on: dashboard names, menus after a drag, shortcuts, sensors, screen-saver timeout. */
@RunWith(RobolectricTestRunner.class)
public class PanelRulesTest {

	/**
	 * The application context, used for intents, string resources, default preferences and system
	 * services.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Runs after every test, failing ones included, so each test starts from its own
		// Panel.configure call.
		Panel.shutDown();
	}

	/**
	 * Only Name is set; these groups carry no modules.
	 */
	private static Group group(String name) {
		Group group = new Group();
		group.Name = name;
		return group;
	}

	/**
	 * Keeps the manager's order, so assertions check both which dashboards remain and where they
	 * sit.
	 */
	private static List<String> groupNames() {
		List<String> names = new ArrayList<>();
		for (Group g : HomeGenieManager.getInstance().getGroups()) names.add(g.Name);
		return names;
	}

	@Test
	public void afterADragTheRowMenuActsOnTheDashboardShownInThatRow() {
		Panel.configure(group("Alpha"), group("Beta"), group("Gamma"));
		SetupDashboardsActivity setup = Robolectric.setupActivity(SetupDashboardsActivity.class);
		Panel.idle();
		RecyclerView list = setup.findViewById(R.id.recycler_view_groups);
		// the drag helper moves Alpha one row down
		((ItemTouchHelperAdapter) list.getAdapter()).onItemMove(0, 1);
		Panel.idle();
		// The row is found by its text; after the move it sits at position 1, where Beta started.
		// The expected [Beta, Gamma] therefore shows the menu followed the moved row and not its
		// old position.
		Panel.tap(setup, "Alpha");
		Panel.choose("Delete");
		Panel.confirm();
		assertEquals(Arrays.asList("Beta", "Gamma"), groupNames());
	}

	@Test
	public void aDragOverSeveralRowsMovesOnlyTheDraggedRow() {
		List<Module> lamps = new ArrayList<>();
		for (String name : new String[] {"One", "Two", "Three", "Four"}) lamps.add(Panel.serverModule(name, name, "Switch"));
		// The manager starts as [Lamps, Beta, Gamma, Delta]; only Lamps holds modules, the four
		// lamps in the order One to Four.
		Panel.configure("127.0.0.1:9", lamps, new ArrayList<>(), Panel.group("Lamps", lamps.toArray(new Module[0])), group("Beta"), group("Gamma"), group("Delta"));
		MainActivity.setupFresco(context);
		SetupDashboardsActivity setup = Robolectric.setupActivity(SetupDashboardsActivity.class);
		Panel.idle();
		((ItemTouchHelperAdapter) ((RecyclerView) setup.findViewById(R.id.recycler_view_groups)).getAdapter()).onItemMove(0, 3);
		// One call moving row 0 to row 3 must shift Beta, Gamma and Delta up one place each and
		// put Lamps last, not swap the two end rows.
		assertEquals(Arrays.asList("Beta", "Gamma", "Delta", "Lamps"), groupNames());

		// Lamps is now at index 3, so GROUP_INDEX 3 opens it.
		SetupEditDashboardActivity editor = Robolectric.buildActivity(SetupEditDashboardActivity.class,
				new Intent(context, SetupEditDashboardActivity.class).putExtra("GROUP_INDEX", 3)).setup().get();
		Panel.idle();
		((ItemTouchHelperAdapter) ((RecyclerView) editor.findViewById(R.id.modules_list)).getAdapter()).onItemMove(3, 0);
		List<String> order = new ArrayList<>();
		for (Module module : editor.getGroup().Modules) order.add(module.Name);
		// Moving row 3 to row 0 puts Four first and pushes One, Two and Three down one place each.
		assertEquals(Arrays.asList("Four", "One", "Two", "Three"), order);
	}

	@Test
	public void theDashboardEditorsRowsActOnlyInTheModeShown() {
		Module lamp = Panel.serverModule("1", "Lamp", "Switch");
		// The server has three modules but Kitchen holds only the lamp, so the editor's two modes
		// list different rows.
		Panel.configure("127.0.0.1:9", Arrays.asList(lamp, Panel.serverModule("2", "Fan", "Switch"), Panel.serverModule("3", "Pump", "Switch")),
				new ArrayList<>(), Panel.group("Kitchen", lamp));
		MainActivity.setupFresco(context);
		SetupEditDashboardActivity editor = Robolectric.buildActivity(SetupEditDashboardActivity.class,
				new Intent(context, SetupEditDashboardActivity.class).putExtra("GROUP_INDEX", 0)).setup().get();
		Panel.idle();
		RecyclerView list = editor.findViewById(R.id.modules_list);
		// select mode lists every module: a long press and a drag down the list reorder nothing
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		// Rows 0 and 2 exist only because select mode lists all three server modules; the drag
		// runs from the centre of the first row to the centre of the third.
		View row = list.getChildAt(0), below = list.getChildAt(2);
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, toY = below.getTop() + below.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		row.performLongClick();
		for (int step = 1; step <= 10; step++) {
			// Each step covers a tenth of the distance, 20 ms later than the last; at step 5 the
			// pointer is halfway between the two row centres.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * step / 10, 0));
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, toY, 0));
		Panel.idle();
		// Kitchen's modules are unchanged: still just the lamp.
		assertEquals(Arrays.asList(lamp), editor.getGroup().Modules);
		// back in list mode a tap on the row leaves the dashboard as it is
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		// In list mode only the lamp is shown, so child 0 is its row.
		list.getChildAt(0).performClick();
		assertEquals(Arrays.asList(lamp), editor.getGroup().Modules);
	}

	@Test
	public void emptyAndDuplicateDashboardNamesAreRefused() {
		// Kitchen is index 0 and Cellar index 1.
		Panel.configure(group("Kitchen"), group("Cellar"));
		MainActivity.setupFresco(context); // done by the dashboards list that opens this editor
		// Started with no GROUP_INDEX, the editor's name field is empty; back must show the
		// enter-a-name text and keep the activity open.
		SetupEditDashboardActivity added = Robolectric.setupActivity(SetupEditDashboardActivity.class);
		added.onBackPressed();
		Panel.idle();
		assertTrue(ScreenReport.visibleTexts(added).contains(context.getString(R.string.edit_dashboard_enter_a_dashboard_name)));
		assertFalse(added.isFinishing());

		SetupEditDashboardActivity renamed = Robolectric.buildActivity(SetupEditDashboardActivity.class,
				new Intent(context, SetupEditDashboardActivity.class).putExtra("GROUP_INDEX", 1)).setup().get();
		EditText name = renamed.findViewById(R.id.edit_name);
		// The name differs from Kitchen only by case, and the error appears on setText alone, so
		// the check ignores case and runs as the text changes.
		name.setText("kitchen");
		String taken = context.getString(R.string.edit_dashboard_enter_a_different_name);
		assertEquals(taken, String.valueOf(name.getError()));
		renamed.onBackPressed();
		Panel.idle();
		assertTrue(ScreenReport.visibleTexts(renamed).contains(taken));
		assertFalse(renamed.isFinishing());
		// Neither refused back press changed the groups.
		assertEquals(Arrays.asList("Kitchen", "Cellar"), groupNames());

		// A name no other dashboard has: back now finishes and renames index 1 in place.
		name.setText("Pantry");
		renamed.onBackPressed();
		assertTrue(renamed.isFinishing());
		assertEquals(Arrays.asList("Kitchen", "Pantry"), groupNames());
	}

	@Test
	public void aTouchRestartsTheScreenSaverCountdown() throws Exception {
		// commit writes synchronously, so the preferences are in place before the startup activity
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_wake_lock_enable", true)
				.putBoolean("pref_screen_saver_enable", true).commit();
		// A 30 s system screen-off timeout.
		android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		Panel.configure();
		Activity main = ScreenReport.follow(new Intent(context, StartupActivity.class));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		// The touch comes 20 s after start.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		// 40 s after start but only 20 s after the touch: no screen saver picture yet.
		assertNull(Panel.screenSaverPicture(main));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// 30 s after the touch, a picture value is present instead of null.
		assertEquals("", Panel.screenSaverPicture(main));
	}

	@Test
	public void aSensorThePhoneLacksIsLeftOutOfTheModule() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Preferences.LocalService.SensorsModule", true).commit();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Only a light sensor is registered; the phone has no humidity or temperature sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		Module phone = Panel.localModule("Sensors", "Local Sensors");
		Panel.configure(Arrays.asList(phone), Panel.group("Phone", phone));
		ScreenReport.follow(new Intent(context, StartupActivity.class));
		// One light reading of 5.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[]{5}).setTimestamp(1).build());
		// The reading is stored in text form as 5.0, while parameters for the absent sensors are
		// never created.
		assertEquals("5.0", phone.getParameter("Sensor.Luminance").Value);
		assertNull(phone.getParameter("Sensor.Humidity"));
		assertNull(phone.getParameter("Sensor.Temperature"));
	}

	@Test
	public void aShortcutToARemovedModuleOnlyReturnsToTheLauncher() throws Exception {
		// try-with-resources closes the server even when an assertion fails.
		try (Panel.Server server = new Panel.Server()) {
			// No modules at all, so the module the shortcut names does not exist.
			Panel.configure(server.address(), new ArrayList<>(), new ArrayList<>());
			Intent shortcut = new Intent(context, StartupActivity.class).setAction(MainActivity.ACTION_START_FROM_SHORTCUT)
					.putExtra("MODULE_PROVIDER_ID", "loopback").putExtra("MODULE_DOMAIN", "HomeAutomation.ZWave").putExtra("MODULE_ADDRESS", "7");
			StartupActivity launched = Robolectric.buildActivity(StartupActivity.class, shortcut).setup().get();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue(launched.isFinishing());
			// The first started activity must be a home-category intent, and the next call
			// returning null shows nothing else was launched.
			assertTrue(shadowOf(launched).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
			assertNull(shadowOf(launched).getNextStartedActivity());
			// Gives any background request time to reach the server before its log is scanned for
			// control commands.
			Thread.sleep(300);
			for (String request : server.requests)
				assertFalse(request, request.contains("Control."));
		}
	}
}
