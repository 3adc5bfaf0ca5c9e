/*
 * Opens the Sofa Lamp card's scheduled actions panel against a local AutomationServer and runs a
 * whole schedule life cycle in one test. It lists the two server schedules with their time bars,
 * binds the module, edits one schedule, adds a cron schedule, rewrites it in script mode and
 * deletes it. Every change is confirmed by reading Scheduling.List from the server. The editor
 * dialogs are driven through their spinners, checkbox and buttons, with the main looper idled so
 * the editor's posted work runs. The server is started inside the test and stopped in tearDown.
 */
package com.lorbefen.homegenieplus.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorbefen.homegenie.core.data.ScheduleOccurrences;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.fragments.ModuleScheduleEditDialogFragment;
import com.lorbefen.homegenieplus.server.StandIn;
import com.lorbefen.homegenieplus.utility.ScheduleTimeBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import standin.server.AutomationServer;

/** Job 3: card options → scheduled actions: the server's schedules, include the module, edit one, add one, delete it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSchedulePanelTest {

	/**
	 * Stays null until the test starts the server, which is why tearDown checks it before
	 * stopping.
	 */
	private AutomationServer server;

	@Before
	public void realSpinners() {
		// Robolectric's own spinner calls the listener on every setSelection, even of the selected
		// item, which a device never does; the editor reselects from its listeners.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() throws Exception {
		// The property is cleared and the app reset before the server stops, so the next test
		// starts with neither left over.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		StandIn.resetApp();
		if (server != null) server.stop();
	}

	@Test
	public void listIncludeEditAddAndDeleteSchedules() throws Exception {
		server = Panels.startServer();
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		Dialog panel = Panels.openPanel(main, "Sofa Lamp", "Scheduled actions");
		ListView list = panel.findViewById(R.id.schedule_list);
		// The panel loads its rows asynchronously; the two rows are the two schedules the server
		// holds at start.
		StandIn.waitFor("schedule rows", () -> list.getChildCount() == 2);
		View evening = Panels.findText(list, "Evening.Lights");
		while (evening.getParent() != list) evening = (View) evening.getParent();
		// today's bar: every minute from 18:00 to 22:30
		ScheduleTimeBar bar = evening.findViewById(R.id.schedule_time_bar);
		// 18:00 to 22:30 is 270 minutes, and counting both ends gives 271 occurrences.
		StandIn.waitFor("occurrences", () -> occurrences(bar).Occurrences.size() == 271);
		// the row handed back for the other schedule, as on a scroll, drops this schedule's bar
		int at = list.getPositionForView(evening);
		// With two rows, 1 - at is the other position (0 becomes 1, 1 becomes 0), so the adapter
		// rebinds this very row view for the other schedule.
		list.getAdapter().getView(1 - at, evening, list);
		assertNotEquals(271, occurrences(bar).Occurrences.size());
		// Binding the row back to its own position must load the 271 occurrences again.
		list.getAdapter().getView(at, evening, list);
		StandIn.waitFor("occurrences again", () -> occurrences(bar).Occurrences.size() == 271);

		CheckBox include = evening.findViewById(R.id.schedule_checkbox);
		include.performClick();
		// The checkbox binds the panel's module to the schedule, so the server's BoundModules must
		// then hold exactly the lamp's domain and address.
		StandIn.waitFor("module bound on the server", () -> serverSchedule("Evening.Lights").get("BoundModules").toString()
				.equals("[{\"Domain\":\"HomeAutomation.PhilipsHue\",\"Address\":\"1\"}]"));

		// edit: a new description, the times and days kept
		View morning = Panels.findText(list, "Morning");
		while (!morning.hasOnClickListeners()) morning = (View) morning.getParent();
		// A schedule row opens a popup menu on click; the loop above climbed from the name text to
		// the view that holds the listener.
		morning.performClick();
		Panels.clickPopupItem("Edit");
		StandIn.waitFor("editor", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		// Lets the editor's delayed setup run before its views are touched.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// the script editor dragged up 10 px a move scrolls the form 10 px a move
		assertEquals(30, dragUp(edit.findViewById(R.id.script_editor_container)));
		((EditText) edit.findViewById(R.id.edit_text_description)).setText("Weekdays early");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.waitFor("edited on the server", () -> "Weekdays early".equals(serverSchedule("Morning").get("Description").getAsString()));
		// Morning runs on days 1 to 5 at 7:30, and saving with a new description must leave this
		// text unchanged.
		assertEquals("(* * * * 1,2,3,4,5) ; [ (30 7 * * *) ]", serverSchedule("Morning").get("CronExpression").getAsString());
		assertTrue(serverSchedule("Morning").get("Script").getAsString().contains("$$.boundModules.on();"));

		panel.findViewById(R.id.button_add_schedule).performClick();
		StandIn.waitFor("editor", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		// A new AlertDialog instance shows the add button opened its own editor rather than the
		// closed edit dialog.
		assertTrue(editor != edit);
		// the editor arms its listeners a second after it opens
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		((EditText) editor.findViewById(R.id.edit_text_name)).setText("Night.Off");
		// Selecting cron mode must show the cron text container before the text is typed into it.
		select(editor, R.id.schedule_mode_spinner, 2); // cron
		assertEquals(View.VISIBLE, editor.findViewById(R.id.cron_expression_schedule_container).getVisibility());
		((EditText) editor.findViewById(R.id.cron_expression_edit_text)).setText("(0 23 * * *)");
		select(editor, R.id.action_type_spinner, 0); // template actions
		// tap is used rather than performClick alone, so the editor counts the change as the
		// user's.
		tap(editor.findViewById(R.id.preset_action_every_occurrence_checkbox));
		select(editor, R.id.preset_1_script, 1); // light_off
		editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting on the new name avoids reading the list before the server has stored it.
		StandIn.waitFor("saved on the server", () -> serverSchedule("Night.Off") != null);
		JsonObject saved = serverSchedule("Night.Off");
		assertEquals("(0 23 * * *)", saved.get("CronExpression").getAsString());
		// The template action chosen above must become the off() call on bound modules; the whole
		// JSON is the failure message.
		assertTrue(saved.toString(), saved.get("Script").getAsString().contains("$$.boundModules.off();"));
		// The panel reloads and shows the new schedule as a third row.
		StandIn.waitFor("new row", () -> list.getChildCount() == 3);

		// edit it in script mode: what the editor page hands to the bridge after OK is what is saved
		View written = Panels.findText(list, "Night.Off");
		while (!written.hasOnClickListeners()) written = (View) written.getParent();
		written.performClick();
		Panels.clickPopupItem("Edit");
		StandIn.waitFor("editor", () -> ShadowDialog.getLatestDialog() != editor && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog scriptEditor = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		select(scriptEditor, R.id.action_type_spinner, 1); // script
		scriptEditor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The OK click asks the page for its text instead of saving at once; the short idle lets
		// that request go out.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		WebView page = scriptEditor.findViewById(R.id.script_editor_container);
		// what the page does, a moment later: hand its text to the bridge, then end the script it was asked to run
		((ModuleScheduleEditDialogFragment.WebEditorInterface) shadowOf(page).getJavascriptInterface("program")).setProgramText("$$.boundModules.toggle();");
		// A callback exists only if the editor ran script through evaluateJavascript; it is
		// completed with null.
		if (shadowOf(page).getLastEvaluatedJavascriptCallback() != null) shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
		// What is saved must be exactly the text the bridge received.
		StandIn.waitFor("script saved", () -> "$$.boundModules.toggle();".equals(serverSchedule("Night.Off").get("Script").getAsString()));

		View night = Panels.findText(list, "Night.Off");
		while (!night.hasOnClickListeners()) night = (View) night.getParent();
		night.performClick();
		Panels.clickPopupItem("Delete");
		// The confirm dialog is whatever newer dialog is showing after the add editor.
		StandIn.waitFor("confirm", () -> ShadowDialog.getLatestDialog() != editor && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting must remove the schedule from the server and shrink the list back to two rows.
		StandIn.waitFor("deleted", () -> serverSchedule("Night.Off") == null && list.getChildCount() == 2);
	}

	/** A finger's tap: pressed while clicked, as the editor tells taps from its own changes. */
	private static void tap(View view) {
		// The pressed state wraps only the click; the idle then runs any work the listener posted.
		view.setPressed(true);
		view.performClick();
		view.setPressed(false);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** A finger moving up 10 px a move, three times, on the view; returns how far the form scrolled. */
	private static int dragUp(View view) {
		// The container's grandparent is the ScrollView that holds the editor form.
		ScrollView form = (ScrollView) view.getParent().getParent();
		int before = form.getScrollY();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int top = at[1];
		for (int i = 0; i < 5; i++) {
			// The view's window position is read again at every step and subtracted from a fixed
			// window height. This keeps the finger at window y top+100, +90, +80, +70 even as the
			// form scrolls the view.
			view.getLocationInWindow(at);
			// Event 0 is DOWN, events 1 to 3 are MOVE and event 4 is UP. Math.min(i, 3) keeps the
			// UP where the last move was, so only three 10 px moves count.
			view.onTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
					10, top + 100 - 10 * Math.min(i, 3) - at[1], 0));
		}
		// A positive result is how many pixels the form scrolled down.
		return form.getScrollY() - before;
	}

	private static void select(Dialog dialog, int spinnerId, int position) {
		((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
		// Idling 100 ms runs the selection listeners' posted work before the next step.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static ScheduleOccurrences occurrences(ScheduleTimeBar bar) {
		try {
			// Reads ScheduleTimeBar's private scheduleOccurrences field by reflection and returns
			// whatever the bar holds, null included.
			java.lang.reflect.Field f = ScheduleTimeBar.class.getDeclaredField("scheduleOccurrences");
			f.setAccessible(true);
			return (ScheduleOccurrences) f.get(bar);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private JsonObject serverSchedule(String name) {
		// Fetches every schedule from the server and returns the first whose Name matches exactly,
		// or null when none does, which is what the delete check waits for. IOException becomes
		// unchecked so lambdas can call this method.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getHttpPort() + "/api/HomeAutomation.HomeGenie/Automation/Scheduling.List").openStream()) {
			JsonArray schedules = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray();
			for (int i = 0; i < schedules.size(); i++) {
				if (name.equals(schedules.get(i).getAsJsonObject().get("Name").getAsString())) return schedules.get(i).getAsJsonObject();
			}
			return null;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
