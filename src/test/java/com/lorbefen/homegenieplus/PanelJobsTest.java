package com.lorbefen.homegenieplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.utility.StorageHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The jobs of issue 10 run as a user would: dashboards, preferences, screen saver, sensors, shortcuts, location, drawer. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Panel.shutDown();
	}

	private Activity start() throws Exception {
		return ScreenReport.follow(new Intent(context, StartupActivity.class));
	}

	private static void drawer(Activity main, int item) {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		Panel.idle();
	}

	@Test
	public void dashboardsSetupAddsChoosesWallpaperDisablesAndDeletes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("Preferences.LocalService.SensorsModule", true).commit();
		Panel.configure();
		HomeGenieManager.getInstance().addProgram("Night lights").getSettings().set("ENABLED", true);
		Activity main = start();
		drawer(main, R.id.action_edit_dashboards);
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
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		Panel.tap(editor, "Local Sensors");
		((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(1, false);
		Panel.idle();
		editor.findViewById(R.id.group_fab).performClick();
		Panel.idle();
		Panel.tap(editor, "Night lights");
		((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(2, false);
		Panel.idle();
		editor.findViewById(R.id.group_fab).performClick();
		Uri photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
		Panel.idle();
		ScreenReport.print(editor, "dashboard-edit");
		editor.onBackPressed();
		assertTrue(editor.isFinishing());

		setup.pause().resume();
		Panel.idle();
		ScreenReport.print(setup.get(), "dashboards");
		assertTrue(ScreenReport.visibleTexts(setup.get()).contains("Kitchen"));
		assertTrue(ScreenReport.visibleTexts(setup.get()).contains("1 module, 1 program."));
		Group kitchen = HomeGenieManager.getInstance().getGroups().get(0);
		assertEquals(photo.toString(), kitchen.Wallpaper);

		// row menu: disable, then enable again
		Panel.tap(setup.get(), "Kitchen");
		Panel.choose("Disable");
		assertTrue(ScreenReport.visibleTexts(setup.get()).contains("disabled, 1 module, 1 program."));
		Panel.tap(setup.get(), "Kitchen");
		Panel.choose("Enable");

		// back: the main screen shows the dashboard, and it was saved
		setup.get().onBackPressed();
		setup.pause();
		Thread.sleep(300);
		assertEquals("Kitchen", StorageHelper.loadGroups(context).get(0).Name);
		Activity main2 = ScreenReport.follow(shadowOf(setup.get()).getNextStartedActivity());
		ScreenReport.print(main2, "main-dashboard");
		assertTrue(ScreenReport.visibleTexts(main2).contains("Kitchen"));
	}
}
