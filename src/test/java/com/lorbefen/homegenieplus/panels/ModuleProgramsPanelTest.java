/*
 * Tests local programs against a module's Programs panel. A program is either built directly
 * through HomeGenieManager with a schedule and an options script, or written in the drawer's
 * program editor by writeProgram. That helper adds a module-event schedule and hands the script to
 * the editor's JavaScript bridge. Each test first clears the program list, so only its own
 * program's schedules and options appear. The panel's row checkbox puts the module on a schedule,
 * and option changes are stored as module parameters named Program.<id>.Options.<name> and passed
 * to the script's change function.
 */
package com.lorbefen.homegenieplus.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.slider.Slider;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.ProgramEditorActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.fragments.ProgramsEditorCodeFragment;
import com.lorbefen.homegenieplus.server.StandIn;
import com.lorbefen.homegenieplus.server.StandInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;


/** Job 5: card options → programs: a local program's schedule takes the module; its options are stored on the module and reach the script. */
@RunWith(RobolectricTestRunner.class)
public class ModuleProgramsPanelTest extends StandInTest {

	@Test
	public void scheduleCheckboxAndProgramOptions() throws Exception {
		server = Panels.startServer();
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		// only this program's options on the panel: the default programs installed at start go
		HomeGenieManager.getInstance().getPrograms().clear();
		ProgramScript program = HomeGenieManager.getInstance().addProgram("Night light");
		program.getSettings().set("ENABLED", true);
		// Level is a slider whose display function shows the value followed by " %" and whose
		// change function notifies "name is value"; Message is a text option with a default.
		program.setProgramText("var config = { options: {\n"
				+ " Level: ['Slider', { label: '10: Level', min: 0, max: 100, step: 10, default: 50, moduleType: 'Light',\n"
				+ "   display: function(name, value) { return value + ' %'; },\n"
				+ "   change: function(name, value) { hg.program.notify(name + ' is ' + value); } }],\n"
				+ " Message: ['Text', { label: '20: Message', default: 'Good night' }] } };");
		program.config();
		EventSchedule dusk = new EventSchedule();
		dusk.setItemTitle("01: At dusk");
		IntervalEventInstance interval = new IntervalEventInstance();
		// An interval event limited to the Light module type; ticking the row below adds the lamp
		// to its modules.
		interval.ModuleType = "Light";
		dusk.setEvent(interval);
		program.getSchedules().add(dusk);

		Dialog panel = Panels.openPanel(main, "Sofa Lamp", "Programs");
		View options = panel.findViewById(R.id.programs_options);
		assertTrue(Panels.findText(options, "Night light") != null);
		// Climbs from the title text to the first ancestor with a click listener, which is the row
		// that toggles the checkbox.
		View row = Panels.findText(options, "01: At dusk");
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		CheckBox checkbox = row.findViewById(R.id.checkbox);
		assertFalse(checkbox.isChecked());
		row.performClick();
		Module lamp = Panels.module("Sofa Lamp");
		assertTrue(checkbox.isChecked());
		// Ticking the row adds the lamp to the modules of the schedule's interval event.
		assertTrue(dusk.getEvent(IntervalEventInstance.class).getModules().contains(lamp));

		TextView level = panel.findViewById(R.id.program_option_value);
		// 50 is the option's default, formatted by the display function.
		assertEquals("50 %", level.getText().toString());
		Slider slider = panel.findViewById(R.id.program_option_slider);
		slider.setValue(70);
		// The option is stored only when a drag ends, so after setValue the end of the touch is
		// signalled by hand.
		releaseThumb(slider);
		assertEquals("70 %", level.getText().toString());
		// The stored value is a float string, so 70 becomes "70.0", while the display and the
		// change function show 70.
		assertEquals("70.0", lamp.getParameter("Program." + program.getId() + ".Options.Level").Value);
		StandIn.waitFor("script change toast", () -> "Level is 70".equals(ShadowToast.getTextOfLatestToast()));

		EditText message = panel.findViewById(R.id.program_option_text);
		assertEquals("Good night", message.getText().toString());
		message.setText("Sleep well");
		// Text is stored as it is typed, with no focus change needed.
		assertEquals("Sleep well", lamp.getParameter("Program." + program.getId() + ".Options.Message").Value);
	}

	// A program written in the editor runs on its module-event schedule (the switch turned on at the server); its command reaches the server.
	@Test
	public void programWrittenInEditorRunsOnModuleEvent() throws Exception {
		server = StandIn.startOnAppWebSocketPort(null, null); // the app's server events come over that port
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		HomeGenieManager.getInstance().getPrograms().clear();
		// Spinner positions 4 and 1 pick, as the note says, a switch and its switched-on event on
		// Garden Pump; the script turns Sofa Lamp off.
		writeProgram(main, "$$.modules.withName('Sofa Lamp').off();", 4, 1, "Garden Pump"); // Switch, switched on
		StandIn.waitForEvents();
		// Setting Status.Level of HomeAutomation.ZWave/2 to 1 at the server is the event that must
		// run the program; the lamp's level of 0 then comes back from the server.
		StandIn.setOnServer(server, "HomeAutomation.ZWave/2", "Status.Level", "1");
		// the lamp's value comes from the server's event
		StandIn.waitFor("Sofa Lamp off at the server", () -> "0".equals(Panels.module("Sofa Lamp").getParameter("Status.Level").Value));
	}

	// The options of a program saved from the editor show in the module's Programs panel at once.
	@Test
	public void optionsOfProgramWrittenInEditorShowAtOnce() throws Exception {
		server = StandIn.startOnAppWebSocketPort(null, null);
		MainActivity main = Panels.connectAndOpenDashboard(server.getHttpPort());
		HomeGenieManager.getInstance().getPrograms().clear();
		// Positions 1 and 0 pick a light and any event on Sofa Lamp; the panel must show the
		// Message default as soon as it opens.
		writeProgram(main, "config = { options: { Message: ['Text', { default: 'Good night' }] } };", 1, 0, "Sofa Lamp"); // Light, any event
		Dialog panel = Panels.openPanel(main, "Sofa Lamp", "Programs");
		assertTrue(Panels.findText(panel.findViewById(R.id.programs_options), "Good night") != null);
	}

	/**
	 * Drawer → Programs → add; a module-event schedule (module type and event at their spinner
	 * positions) on the module; back until saved; then the page hands its script to the bridge.
	 */
	private static ProgramScript writeProgram(MainActivity main, String script, int moduleType, int event, String module) throws Exception {
		((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_editor, 0);
		Activity list = StandIn.next(main);
		list.findViewById(R.id.fab_programs).performClick();
		ProgramEditorActivity editor = (ProgramEditorActivity) StandIn.next(list);
		((EditText) editor.findViewById(R.id.edit_name)).setText("Mine");
		((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(ProgramEditorActivity.TAB_SCHEDULES);
		// Every page or spinner change is followed by idling the main looper, so the views it
		// updates exist before the next lookup.
		ShadowLooper.idleMainLooper();
		editor.findViewById(R.id.fab_menu).performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = Panels.latestDialog();
		((Spinner) dialog.findViewById(R.id.spinner_event_type)).setSelection(1); // module event
		ShadowLooper.idleMainLooper();
		((Spinner) dialog.findViewById(R.id.spinner_module_type)).setSelection(moduleType);
		ShadowLooper.idleMainLooper();
		((Spinner) dialog.findViewById(R.id.container_event_options).findViewById(R.id.spinner_event_type)).setSelection(event);
		ShadowLooper.idleMainLooper();
		// The module row sits inside the event options; the click goes to its first ancestor that
		// has a listener.
		View row = Panels.findText(dialog.findViewById(R.id.container_event_options), module);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		dialog.findViewById(R.id.button_save).performClick();
		// Up to three back presses, stopping as soon as the editor is finishing, which leaves the
		// program saved.
		for (int i = 0; i < 3 && !editor.isFinishing(); i++) editor.onBackPressed();
		// After saving, the script is passed straight to the object registered as "program" on the
		// editor's WebView, as the page's own script would pass it.
		WebView page = editor.findViewById(R.id.script_editor);
		((ProgramsEditorCodeFragment.WebEditorInterface) shadowOf(page).getJavascriptInterface("program")).setProgramText(script);
		return editor.getProgram();
	}

	/** The end of a drag: the slider tells its touch listeners. */
	@SuppressWarnings("unchecked")
	private static void releaseThumb(Slider slider) throws Exception {
		// touchListeners is a private field of the Slider's superclass, reached by reflection
		// because no public method ends a drag; renaming that field breaks this helper.
		Field listeners = slider.getClass().getSuperclass().getDeclaredField("touchListeners");
		listeners.setAccessible(true);
		for (Slider.OnSliderTouchListener l : (List<Slider.OnSliderTouchListener>) listeners.get(slider)) l.onStopTrackingTouch(slider);
	}
}
