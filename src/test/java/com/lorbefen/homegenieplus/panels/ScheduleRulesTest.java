/*
 * Checks single rules of the schedule editor and the alarm code directly, without a server. Each
 * editor test goes through open, which shows ModuleScheduleEditDialogFragment on a plain
 * AppCompatActivity with a Hall Light module, the schedule and the other schedules used for the
 * name check. cronOf presses OK and returns the CronExpression the editor wrote back into the same
 * Schedule object. Other tests parse an occurrence reply with Jackson and call the main activity's
 * alarm receiver and startup directly. The static controller keeps the last host activity so that
 * a test can recreate it.
 */
package com.lorbefen.homegenieplus.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Schedule;
import com.lorbefen.homegenie.core.data.ScheduleOccurrences;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.fragments.ModuleScheduleEditDialogFragment;
import com.lorbefen.homegenieplus.server.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The rules the schedule panels rest on: the cron text of each editor mode, the editor's name check, occurrence replies, the alarm action. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

	@Before
	public void realSpinners() {
		// As in the panel test, real spinner selection is switched on so that reselecting the
		// current item calls no listener.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() throws Exception {
		// Cleared after each test so that neither the property nor the app state carries over.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		StandIn.resetApp();
	}

	/**
	 * In standard mode, the chosen months and weekdays fill the last two fields of the first
	 * group, and each time goes inside the bracket. An exact time becomes one expression, and a
	 * slot becomes (start) > (end), so 18:00 to 19:30 gives (0 18 * * *) > (30 19 * * *). A date
	 * range from 2026-11-20 to 2027-02-10 gives days 20-31 of November, days 1-10 of February and
	 * the whole months between, 12 and 1.
	 */
	@Test
	public void cronTextOfEachMode() throws Exception {
		// standard: weekdays, months, an exact time and a slot
		assertEquals("(* * * 1,3 1,5) ; [ (30 8 * * *) : ((0 18 * * *) > (30 19 * * *)) ]",
				cronOf("{\"itemType\":1,\"time\":[{\"start\":\"08:30\",\"end\":\"08:30\"},{\"start\":\"18:00\",\"end\":\"19:30\"}],"
						+ "\"occur_dayom_type\":3,\"occur_dayow_sel\":[\"1\",\"5\"],\"occur_month_type\":2,\"occur_month_sel\":[\"1\",\"3\"]}", ""));
		// standard: days of the month, no time
		assertEquals("(* * 1,15 * *)", cronOf("{\"itemType\":1,\"occur_dayom_type\":2,\"occur_dayom_sel\":[\"1\",\"15\"]}", ""));
		// date range starting on the 1st keeps days 1-10 of June
		assertEquals("[ (* * 1-31 3 *) : (* * 1-10 6 *) : (* * * 4-5 *) ]", cronOf("{\"itemType\":2,\"from\":\"2026-03-01\",\"to\":\"2026-06-10\"}", ""));
		// date range over the new year, with a time
		assertEquals("[ (* * 20-31 11 *) : (* * 1-10 2 *) : (* * * 12,1 *) ] ; [ (0 7 * * *) ]",
				cronOf("{\"itemType\":2,\"from\":\"2026-11-20\",\"to\":\"2027-02-10\",\"time\":[{\"start\":\"07:00\",\"end\":\"07:00\"}]}", ""));
		// cron: the typed text as it is
		assertEquals("(*/5 * * * *)", cronOf("{\"itemType\":3}", "(*/5 * * * *)"));
	}

	/**
	 * Null dates must still let the picker open. With real dates in a zone west of UTC, confirming
	 * the picker without changes must save the same from and to days.
	 */
	@Test
	public void dateRangePickerOpensAndKeepsThePickedDays() throws Exception {
		// a schedule saved without dates
		Schedule undated = new Schedule();
		undated.Data = "{\"itemType\":2,\"from\":null,\"to\":null}";
		AlertDialog editor = open(undated);
		editor.findViewById(R.id.date_interval_edit_container).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A dialog other than the editor, the picker, must now be showing.
		assertTrue(ShadowDialog.getLatestDialog() != editor && ShadowDialog.getLatestDialog().isShowing());
		// west of UTC the days confirmed in the picker are the days saved
		TimeZone zone = TimeZone.getDefault();
		// The default zone is put back in finally, even if an assertion fails.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Schedule schedule = new Schedule();
			schedule.Name = "Rule";
			schedule.Data = "{\"itemType\":2,\"from\":\"2026-03-05\",\"to\":\"2026-06-10\"}";
			editor = open(schedule);
			editor.findViewById(R.id.date_interval_edit_container).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			ShadowDialog.getLatestDialog().findViewById(com.google.android.material.R.id.confirm_button).performClick();
			editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertTrue(schedule.Data, schedule.Data.contains("\"from\":\"2026-03-05\",\"to\":\"2026-06-10\""));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void editorIsRecreatedWithItsSchedule() throws Exception {
		Schedule schedule = new Schedule();
		schedule.Name = "Rule";
		schedule.Description = "Kept";
		open(schedule);
		controller.recreate();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Kept", ((EditText) editor.findViewById(R.id.edit_text_description)).getText().toString());
	}

	@Test
	public void scheduleNameValidation() throws Exception {
		Schedule morning = new Schedule();
		morning.Name = "Morning";
		// Opens a new schedule with Morning as the only other schedule; the first case shows that
		// the clash check ignores case.
		AlertDialog editor = open(new Schedule(), morning);
		EditText name = editor.findViewById(R.id.edit_text_name);
		Button ok = editor.getButton(AlertDialog.BUTTON_POSITIVE);
		String[][] cases = {
				{"morning", "A schedule with this name already exists"},
				{"Lights.On.", "The name must not end with a dot"},
				{"my-light", "The name can only contain letters, digits and underscores, in up to four parts separated by dots"},
				{"a.b.c.d.e", "The name can only contain letters, digits and underscores, in up to four parts separated by dots"},
				{"", "(kept)"},
				{"Garden.Lights_2", null},
		};
		// Each case sets the name and checks the error shown. OK is enabled only for
		// Garden.Lights_2, the one valid name, and the empty name's "(kept)" is never compared.
		for (String[] c : cases) {
			name.setText(c[0]);
			// an empty name only disables OK; the error shown before stays
			if (!c[0].isEmpty()) assertEquals(c[0], c[1], name.getError() == null ? null : name.getError().toString());
			assertEquals(c[0], c[0].equals("Garden.Lights_2"), ok.isEnabled());
		}
	}

	@Test
	public void occurrenceReplyParsing() throws Exception {
		// Jackson must skip the unknown Extra field, and a reply without Occurrences must give an
		// empty list rather than null; the StartDate "x" must not fail the parse either.
		List<ScheduleOccurrences> parsed = new ObjectMapper().readValue(
				"[{\"StartDate\":\"2026-12-16T00:00:00.000Z\",\"Occurrences\":[1797379200000,1797379260000],\"Extra\":1},{\"StartDate\":\"x\"}]",
				new TypeReference<List<ScheduleOccurrences>>() { });
		assertEquals(Arrays.asList(1797379200000L, 1797379260000L), parsed.get(0).Occurrences);
		assertTrue(parsed.get(1).Occurrences.isEmpty());
	}

	@Test
	public void alarmPermissionChangeStartsNothing() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MainActivity.ScheduledActionReceiver receiver = new MainActivity.ScheduledActionReceiver();
		// A permission-state broadcast must start no activity.
		receiver.onReceive(context, new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void mainScreenAsksForExactAlarmsOnTheSystemScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> started = new ArrayList<>();
		// Drains every activity started during setup as action plus data, and requires the
		// exact-alarm settings request for this package among them.
		for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) started.add(next.getAction() + " " + next.getData());
		assertTrue(started.toString(), started.contains(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM + " package:" + main.getPackageName()));
	}

	/**
	 * Opens an editor on a new schedule with the given Data JSON and cron text, presses OK and
	 * returns CronExpression from that same object, which the editor updates on save.
	 */
	private static String cronOf(String data, String cron) throws Exception {
		Schedule schedule = new Schedule();
		schedule.Name = "Rule";
		schedule.Data = data;
		schedule.CronExpression = cron;
		AlertDialog editor = open(schedule);
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return schedule.CronExpression;
	}

	/** The activity of the editor opened last. */
	private static ActivityController<AppCompatActivity> controller;

	private static AlertDialog open(Schedule schedule, Schedule... others) {
		controller = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup, because setup creates the activity and its views.
		controller.get().setTheme(R.style.AppTheme);
		AppCompatActivity host = controller.setup().get();
		// Only domain, address, device type and name are set on the module.
		Module module = new Module();
		module.Domain = "HomeAutomation.ZWave";
		module.Address = "3";
		module.DeviceType = "Dimmer";
		module.Name = "Hall Light";
		ModuleScheduleEditDialogFragment editor = new ModuleScheduleEditDialogFragment();
		// The last list holds the other schedules that the name check compares against.
		editor.setData(module, schedule, new ArrayList<>(), new ArrayList<>(Arrays.asList(others)));
		editor.show(host.getSupportFragmentManager(), "edit");
		// The idle lets the dialog show and its delayed setup run before the dialog is returned.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return (AlertDialog) editor.getDialog();
	}
}
