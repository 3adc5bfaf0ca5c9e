package com.lorbefen.homegenieplus;

import static org.junit.Assert.*;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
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

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Panel.shutDown();
	}

	private static Group group(String name) {
		Group group = new Group();
		group.Name = name;
		return group;
	}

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
		Panel.tap(setup, "Alpha");
		Panel.choose("Delete");
		Panel.confirm();
		assertEquals(Arrays.asList("Beta", "Gamma"), groupNames());
	}

	@Test
	public void emptyAndDuplicateDashboardNamesAreRefused() {
		Panel.configure(group("Kitchen"), group("Cellar"));
		MainActivity.setupFresco(context); // done by the dashboards list that opens this editor
		SetupEditDashboardActivity added = Robolectric.setupActivity(SetupEditDashboardActivity.class);
		added.onBackPressed();
		Panel.idle();
		assertTrue(ScreenReport.visibleTexts(added).contains(context.getString(R.string.edit_dashboard_enter_a_dashboard_name)));
		assertFalse(added.isFinishing());

		SetupEditDashboardActivity renamed = Robolectric.buildActivity(SetupEditDashboardActivity.class,
				new Intent(context, SetupEditDashboardActivity.class).putExtra("GROUP_INDEX", 1)).setup().get();
		EditText name = renamed.findViewById(R.id.edit_name);
		name.setText("kitchen");
		String taken = context.getString(R.string.edit_dashboard_enter_a_different_name);
		assertEquals(taken, String.valueOf(name.getError()));
		renamed.onBackPressed();
		Panel.idle();
		assertTrue(ScreenReport.visibleTexts(renamed).contains(taken));
		assertFalse(renamed.isFinishing());
		assertEquals(Arrays.asList("Kitchen", "Cellar"), groupNames());

		name.setText("Pantry");
		renamed.onBackPressed();
		assertTrue(renamed.isFinishing());
		assertEquals(Arrays.asList("Kitchen", "Pantry"), groupNames());
	}

	@Test
	public void aTouchRestartsTheScreenSaverCountdown() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_wake_lock_enable", true)
				.putBoolean("pref_screen_saver_enable", true).commit();
		android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		Panel.configure();
		Activity main = ScreenReport.follow(new Intent(context, StartupActivity.class));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertNull(Panel.screenSaverPicture(main));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("", Panel.screenSaverPicture(main));
	}

	@Test
	public void aSensorThePhoneLacksIsLeftOutOfTheModule() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Preferences.LocalService.SensorsModule", true).commit();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		Module phone = Panel.localModule("Sensors", "Local Sensors");
		Panel.configure(Arrays.asList(phone), Panel.group("Phone", phone));
		ScreenReport.follow(new Intent(context, StartupActivity.class));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)).setValues(new float[]{5}).setTimestamp(1).build());
		assertEquals("5.0", phone.getParameter("Sensor.Luminance").Value);
		assertNull(phone.getParameter("Sensor.Humidity"));
		assertNull(phone.getParameter("Sensor.Temperature"));
	}

	@Test
	public void aShortcutToARemovedModuleOnlyReturnsToTheLauncher() throws Exception {
		try (Panel.Server server = new Panel.Server()) {
			Panel.configure(server.address(), new ArrayList<>(), new ArrayList<>());
			Intent shortcut = new Intent(context, StartupActivity.class).setAction(MainActivity.ACTION_START_FROM_SHORTCUT)
					.putExtra("MODULE_PROVIDER_ID", "loopback").putExtra("MODULE_DOMAIN", "HomeAutomation.ZWave").putExtra("MODULE_ADDRESS", "7");
			StartupActivity launched = Robolectric.buildActivity(StartupActivity.class, shortcut).setup().get();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertTrue(launched.isFinishing());
			assertTrue(shadowOf(launched).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
			assertNull(shadowOf(launched).getNextStartedActivity());
			Thread.sleep(300);
			for (String request : server.requests)
				assertFalse(request, request.contains("Control."));
		}
	}
}
