/*
 * Exercises local JavaScript programs end to end under Robolectric, against one local light module
 * "Hall" at address 1 that setUp adds to the manager. The manager's event listener records every
 * control request and parameter update into the commands and updates lists, and the assertions
 * compare those lists. program() and schedule() build the programs. Runs happen on other threads,
 * so each test calls waitIdle, which polls isRunning and then drains the main looper, before it
 * reads results. tearDown cancels the manager's scheduler timer task, reached by reflection, so
 * that a pending tick cannot fire into the next test.
 */
package com.lorbefen.homegenieplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.data.SerializableSettings;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;
import com.lorbefen.homegenieplus.fragments.ProgramsEditorCodeFragment;
import com.lorbefen.homegenieplus.utility.HomeGenieHelper;
import com.lorbefen.homegenieplus.utility.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/** Local JavaScript programs: default programs, list, editor, runs and triggers, script recording. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * The Robolectric application. Activities, assets and the programs file path all resolve
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The process-wide manager from getInstance(). setUp loads it with new, empty settings before
     * the light is added.
     */
    private HomeGenieManager hg;
    /**
     * Every test targets this module. Its Address "1" is why recorded entries read "1 Control.On".
     */
    private Module light;
    /** "address command" of every command that reached a module's connector; "address parameter=value" of updates. */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /**
     * Both lists are synchronized wrappers because listener callbacks arrive from program threads
     * while the test thread clears and reads them.
     */
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // The same instance is used in every test, so each test reloads its configuration here
        // rather than building a new manager.
        hg = HomeGenieManager.getInstance();
        hg.loadConfiguration(context, new SerializableSettings());
        light = new Module();
        // The local connector carries the light's control requests. Together with provider id
        // "homegenie.local", domain and address, it forms the reference
        // 'homegenie.local/HomeAutomation.Test/1' that recorded scripts use.
        light.setConnector(LocalServiceConnector.getInstance());
        light.setProviderId("homegenie.local");
        light.Domain = "HomeAutomation.Test";
        light.Address = "1";
        light.Name = "Hall";
        light.DeviceType = "Light";
        // The light starts at level 0, so raising it to "1" in the event tests is a change from
        // off to on.
        light.setParameter("Status.Level", "0");
        hg.getModules().add(light);
        // The listener is registered only after the light is in the module list.
        listen();
    }

    /**
     * Installs the recording listener on the manager. The recording test calls it again after
     * MainActivity has run, so the replay is still captured in these lists.
     */
    private void listen() {
        hg.setEventListener(new HomeGenieManager.EventListener() {
            public void onStatusChange(ServiceConnector service, int status) { }
            // Records "address option", for example "1 Control.Off" when a program switches the
            // light off.
            public void onControlRequest(Module module, String option) { commands.add(module.Address + " " + option); }
            public void onModuleUpdated(Module module, String parameter) {
                // For a program's own status the address is the program id, for example "<id>
                // Program.Status=Running".
                updates.add(module.Address + " " + parameter + "=" + module.getParameter(parameter).Value);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // schedulerTask is private, so reflection reads it. It is null when no tick was armed, and
        // the null check covers that case.
        Field task = HomeGenieManager.class.getDeclaredField("schedulerTask");
        task.setAccessible(true);
        // Cancelling the TimerTask stops a scheduler tick armed in this test from running during a
        // later one.
        if (task.get(hg) != null) ((TimerTask) task.get(hg)).cancel();
        // as a new process would: the next activity sets Fresco up again
        com.lorbefen.homegenieplus.server.StandIn.resetApp();
    }

    /**
     * Creates an enabled program from the given text and appends it to the manager's program list.
     * Editor tests open index 0, so they rely on this being the first program in that list.
     */
    private ProgramScript program(String name, String text) {
        ProgramScript p = new ProgramScript(name);
        p.setProgramText(text);
        // The program is enabled before it is registered, so the manager never holds a disabled
        // copy of it.
        p.getSettings().set("ENABLED", true);
        hg.getPrograms().add(p);
        // config() runs after the text is set, so components and programError reflect this text.
        // configReadsOnlyTheConfigObject checks both.
        p.config();
        return p;
    }

    /**
     * Adds one schedule holding the given event. A null module leaves the event with no module
     * reference.
     */
    private static void schedule(ProgramScript p, ModuleReferenceList event, Module m) {
        if (m != null) event.addModuleReference(m);
        EventSchedule s = new EventSchedule();
        s.setEvent(event);
        p.getSchedules().add(s);
    }

    /**
     * Polls every 50 ms for up to 90 s of real time and fails with "still running" if the run does
     * not end. It returns at once when isRunning is already false. It then runs up to one second
     * of main-looper time so that UI updates posted by the run, such as the error text, are
     * applied.
     */
    private static void waitIdle(ProgramScript p) throws Exception {
        for (long deadline = System.currentTimeMillis() + 90000; p.isRunning && System.currentTimeMillis() < deadline; ) Thread.sleep(50);
        assertFalse("still running", p.isRunning);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Returns the first program whose name matches exactly, default or not, and fails the test
     * with AssertionError when none does.
     */
    private ProgramScript defaultProgram(String name) {
        for (ProgramScript p : hg.getPrograms()) if (p.getProgramName().equals(name)) return p;
        throw new AssertionError("no program " + name);
    }

    // Job 1: the first start installs the default programs from the asset, with their options.
    @Test
    public void firstStartInstallsDefaultPrograms() {
        // setup() takes StartupActivity through create, start and resume, which is where the
        // default programs get installed.
        Robolectric.buildActivity(StartupActivity.class).setup();
        ProgramScript timer = defaultProgram("Light timer");
        defaultProgram("All lights off");
        // The timer's first schedule reacts to module events, and its "delay" option is a slider.
        // An empty error means its config parsed.
        assertEquals(ModuleEventInstance.class, timer.getSchedules().get(0).getType());
        assertEquals(ProgramScript.ProgramComponentType.Slider, timer.getComponents().get("delay").type);
        assertEquals("", timer.getProgramError());
        assertTrue(defaultProgram("Interval toggle").isEnabled());
    }

    // Job 2: the list shows name and status or error; a tap opens that program, the button a new one.
    @Test
    public void programListShowsProgramsAndOpensEditor() {
        program("Morning", "");
        // Broken is second in the list, so it is row 1 when tapped below.
        program("Broken", "").setProgramError("boom");
        Activity list = Robolectric.buildActivity(ProgramListActivity.class).setup().get();
        // Lets the list adapter post and render its rows before the visible texts are read.
        ShadowLooper.idleMainLooper();
        List<String> texts = ScreenReport.visibleTexts(list);
        // A program without an error shows "Idle". One with an error shows its text after "Error:
        // ".
        assertTrue(texts.toString(), texts.contains("Morning") && texts.contains("Idle") && texts.contains("Error: boom"));

        ListView rows = list.findViewById(R.id.programs_list);
        // Row 1 is Broken, so the started editor must carry index 1.
        shadowOf(rows).performItemClick(1);
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(ProgramEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX, -1));
        list.findViewById(R.id.fab_programs).performClick();
        // The add button starts the editor with no index extra, which opens it on a new program.
        assertFalse(shadowOf(list).getNextStartedActivity().hasExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX));
    }

    // Job 2: opened to show a script, the list forwards to the editor once, not again when recreated.
    @Test
    public void showScriptForwardsToEditorOnce() {
        Intent show = new Intent(context, ProgramListActivity.class).putExtra("SHOW_SCRIPT", true);
        ActivityController<ProgramListActivity> list = Robolectric.buildActivity(ProgramListActivity.class, show).setup();
        // getNextStartedActivity removes the intent it returns, so the forward to the editor is
        // consumed here.
        assertEquals(ProgramEditorActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        list.recreate();
        // Because the first start was consumed above, null here means the recreated list started
        // nothing further.
        assertEquals(null, shadowOf(list.get()).getNextStartedActivity());
    }

    // Job 3: edit name and script, run it and see its error on the Script tab, add a schedule, save.
    @Test
    public void editorEditsRunsAndSchedules() throws Exception {
        ProgramScript p = program("Draft", "");
        Intent intent = new Intent(context, ProgramEditorActivity.class).putExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX, 0);
        FragmentActivity editor = Robolectric.buildActivity(ProgramEditorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        WebView page = editor.findViewById(R.id.script_editor);
        // The editor page is loaded from the app's assets.
        assertEquals("file:///android_asset/html/editor/main.html", shadowOf(page).getLastLoadedUrl());
        // The asset's script calls program.setProgramText, the same bridge name that the interface
        // lookup below uses.
        assertTrue(new String(context.getAssets().open("html/editor/main.html").readAllBytes()).contains("program.setProgramText("));
        // what the page does: hand its text to the bridge when asked
        ((ProgramsEditorCodeFragment.WebEditorInterface) shadowOf(page).getJavascriptInterface("program"))
                .setProgramText("throw new Error('boom');");
        // Run asks the page for its text through evaluateJavascript. Robolectric runs no page
        // script, so the test supplies the bridge call itself and completes the callback next.
        editor.findViewById(R.id.button_program_run).performClick();
        // Completing the callback with null lets the run go ahead with the text already handed to
        // the bridge.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        waitIdle(p);
        TextView error = editor.findViewById(R.id.text_program_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The thrown message reaches the Script tab's error view once the run has ended and the
        // looper has run.
        assertTrue(error.getText().toString(), error.getText().toString().contains("boom"));

        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(ProgramEditorActivity.TAB_SCHEDULES);
        ShadowLooper.idleMainLooper();
        // On the Schedules tab this button opens the schedule dialog, which lives in a fragment's
        // child fragment manager.
        editor.findViewById(R.id.fab_menu).performClick();
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = scheduleDialog(editor);
        ((EditText) dialog.findViewById(R.id.text_title)).setText("Every minute");
        ((View) dialog.findViewById(R.id.checkbox).getParent()).performClick();
        // Saving creates the program's first schedule with the typed title. The row click above
        // gave it the interval event type.
        dialog.findViewById(R.id.button_save).performClick();
        assertEquals("Every minute", p.getSchedules().get(0).getItemTitle());
        assertEquals(IntervalEventInstance.class, p.getSchedules().get(0).getType());

        ((EditText) editor.findViewById(R.id.edit_name)).setText("Renamed");
        // Back can be used up by open panels before the editor finishes, so it is pressed up to
        // three times, stopping as soon as the editor is finishing. After that the name and text
        // are stored on the program.
        for (int i = 0; i < 3 && !editor.isFinishing(); i++) editor.onBackPressed();
        assertEquals("Renamed", p.getProgramName());
        assertEquals("throw new Error('boom');", p.getProgramText());
    }

    // Job 3, Stop during a pause or during a timed script's wait: the run ends and the program sends nothing more.
    @Test
    public void stopDuringPauseSendsNothingMore() throws Exception {
        ProgramScript p = program("Blink", "");
        Intent intent = new Intent(context, ProgramEditorActivity.class).putExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX, 0);
        FragmentActivity editor = Robolectric.buildActivity(ProgramEditorActivity.class, intent).setup().get();
        WebView page = editor.findViewById(R.id.script_editor);
        // Both scripts switch the light on at once and off 8 later: the first through a pause, the
        // second through a timed script.
        for (String text : new String[]{"$$.modules.withName('Hall').on(); $$.program.pause(8); $$.modules.withName('Hall').off();",
                "$$.program.script([[ 0, 'HomeAutomation.Test/1', 'Control.On' ], [ 8, 'HomeAutomation.Test/1', 'Control.Off' ]]);"}) {
            // Cleared per script, so each round checks only its own commands.
            commands.clear();
            ((ProgramsEditorCodeFragment.WebEditorInterface) shadowOf(page).getJavascriptInterface("program")).setProgramText(text);
            editor.findViewById(R.id.button_program_run).performClick();
            shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            // Waits up to 90 s of real time for Control.On, which comes from the program thread,
            // so that Stop lands during the pause or wait.
            for (long deadline = System.currentTimeMillis() + 90000; !commands.contains("1 Control.On") && System.currentTimeMillis() < deadline; ) Thread.sleep(50);
            // While a run is active, the same button stops it.
            editor.findViewById(R.id.button_program_run).performClick();
            waitIdle(p);
            // Only the On command may arrive. The script text serves as the failure message to
            // show which variant sent more.
            assertEquals(text, "[1 Control.On]", commands.toString());
        }
    }

    // Job 3, reopening a stored schedule of each type: after the module type went to one without
    // the light and back, and the dialog paused and resumed, the edits are kept and the light listed once.
    @Test
    public void reopenedScheduleKeepsEditsAndListsModuleOnce() {
        ProgramScript p = program("Draft", "");
        // Two stored schedules of different types, an interval and an Event.Any module event, each
        // referencing the light.
        schedule(p, new IntervalEventInstance(), light);
        ModuleEventInstance any = new ModuleEventInstance();
        any.EventType = "Event.Any";
        schedule(p, any, light);
        Intent intent = new Intent(context, ProgramEditorActivity.class).putExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX, 0);
        ActivityController<ProgramEditorActivity> controller = Robolectric.buildActivity(ProgramEditorActivity.class, intent).setup();
        FragmentActivity editor = controller.get();
        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(ProgramEditorActivity.TAB_SCHEDULES);
        // Row i of the schedule list is the i-th stored schedule, so each loop pass reopens one
        // type.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            ((RecyclerView) editor.findViewById(R.id.schedule_list)).getChildAt(i).findViewById(R.id.container_header).performClick();
            ShadowLooper.idleMainLooper();
            android.app.Dialog dialog = scheduleDialog(editor);
            // The dialog opens read-only, and this button makes its fields editable.
            dialog.findViewById(R.id.button_edit).performClick();
            android.widget.Spinner types = dialog.findViewById(R.id.spinner_module_type);
            // Selecting a type without the light and then Light again must not add the light to
            // the module list a second time.
            for (int type : new int[]{4, 1}) { // Switch, then Light
                types.setSelection(type);
                ShadowLooper.idleMainLooper();
            }
            ((EditText) dialog.findViewById(R.id.text_tag)).setText("porch");
            ((EditText) dialog.findViewById(R.id.text_description)).setText("front\ndoor\n"); // pasted lines
            // A pause and resume in the middle of editing must keep the typed values.
            controller.pause().resume();
            ShadowLooper.idleMainLooper();
            dialog.findViewById(R.id.button_save).performClick();
            EventSchedule s = p.getSchedules().get(i);
            // getEvent, given the schedule's own type, returns the event as its module reference
            // list.
            ModuleReferenceList saved = (ModuleReferenceList) s.getEvent((Class<?>) s.getType());
            assertEquals(s.getType() + " modules", 1, saved.getModuleReferenceList().size());
            assertEquals(s.getType() + " type", "Light", saved.ModuleType);
            assertEquals(s.getType() + " tag", "porch", s.getTag());
            // Line breaks are dropped on save: "front\ndoor\n" becomes "frontdoor".
            assertEquals(s.getType() + " description", "frontdoor", s.getItemDescription());
        }
    }

    // Job 3: a scheduled module's options, opened from the Schedules tab and closed with back, are gone.
    @Test
    public void moduleOptionsOfAScheduleCloseWithBack() {
        schedule(program("Draft", ""), new IntervalEventInstance(), light);
        Intent intent = new Intent(context, ProgramEditorActivity.class).putExtra(ProgramEditorActivity.INTENT_EXTRA_PROGRAM_INDEX, 0);
        FragmentActivity editor = Robolectric.buildActivity(ProgramEditorActivity.class, intent).setup().get();
        ((ViewPager) editor.findViewById(R.id.view_pager)).setCurrentItem(ProgramEditorActivity.TAB_SCHEDULES);
        ShadowLooper.idleMainLooper();
        ((RecyclerView) editor.findViewById(R.id.schedule_list)).getChildAt(0).findViewById(R.id.button_settings).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("MODULE_OPTIONS")).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        // The fragment's removal is applied only after the main looper runs, so the looper is
        // idled before the check.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("MODULE_OPTIONS"));
    }

    /**
     * The schedule dialog is shown through a tab fragment's child fragment manager, so each
     * top-level fragment is searched for the "scheduleEvent" tag. If none has it, the test fails
     * with AssertionError.
     */
    private static android.app.Dialog scheduleDialog(FragmentActivity editor) {
        for (Fragment f : editor.getSupportFragmentManager().getFragments())
            if (f.getChildFragmentManager().findFragmentByTag("scheduleEvent") != null)
                return ((DialogFragment) f.getChildFragmentManager().findFragmentByTag("scheduleEvent")).getDialog();
        throw new AssertionError("no schedule dialog");
    }

    // Job 4: a module event starts the default light timer, which goes Running -> Idle and switches the light off.
    @Test
    public void moduleEventRunsProgramThatSwitchesLight() throws Exception {
        // Reads the default programs and adds them to the manager, replacing any programs that are
        // already there.
        Util.addOrReplacePrograms(Util.restoreDefaultPrograms(context));
        ProgramScript timer = defaultProgram("Light timer");
        // the option's value for this light
        light.setParameter("Program." + timer.getId() + ".Options.delay", "0.1");
        EventSchedule s = timer.getSchedules().get(0);
        ModuleEventInstance event = s.getEvent(ModuleEventInstance.class);
        event.addModuleReference(light);
        // The event is set back on the schedule after the light is added to it.
        s.setEvent(event);
        LocalServiceConnector.getInstance().getModules();

        // Raising the light's level to 1 is the module event that starts the timer program.
        hg.updateServiceModule(light, "Status.Level", "1", new Date());
        waitIdle(timer);
        assertTrue(commands.toString(), commands.contains("1 Control.Off"));
        // The program's own status must go to Running first and to Idle later.
        assertTrue(updates.toString(), updates.indexOf(timer.getId() + " Program.Status=Running") < updates.indexOf(timer.getId() + " Program.Status=Idle"));
    }

    // Job 5: commands given while recording become a script saved as a program; running it replays them.
    @Test
    public void recordedCommandsBecomeAProgramThatReplaysThem() throws Exception {
        com.lorbefen.homegenie.core.data.Group dashboard = new com.lorbefen.homegenie.core.data.Group();
        dashboard.Name = "Home";
        dashboard.Modules.add(light);
        hg.getGroups().add(dashboard);
        Intent record = new Intent(context, MainActivity.class).setAction(MainActivity.ACTION_RECORD_SCRIPT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The record action is delivered to the running activity through onNewIntent, which starts
        // recording there.
        main.onNewIntent(record);
        light.control("Control.On");
        // The 120 ms gap gives the second command a non-zero time offset, which the regex below
        // requires.
        Thread.sleep(120);
        light.control("Control.Level/40");
        main.findViewById(R.id.button_stop_recording).performClick();
        ShadowLooper.idleMainLooper();
        // The save dialog is the most recently added fragment.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().getFragments().get(main.getSupportFragmentManager().getFragments().size() - 1);
        ((EditText) dialog.getDialog().findViewById(R.id.program_name)).setText("Recorded");
        dialog.getDialog().findViewById(R.id.button_save).performClick();
        ShadowLooper.idleMainLooper();

        ProgramScript recorded = defaultProgram("Recorded");
        String text = recorded.getProgramText();
        // Each recorded module gets a variable holding its provider/domain/address reference.
        assertTrue(text, text.contains("var light1 = 'homegenie.local/HomeAutomation.Test/1';"));
        // First entry at '00:00.000' or '00:0.000'. Second entry at a non-zero millisecond value
        // (the lookahead (?!000)). Each entry is on its own line as [ time, light1, command ].
        assertTrue(text, text.matches("(?s).*\\[ '00:0?0\\.000', light1, 'Control.On' \\],\n  \\[ '00:0?0\\.(?!000)\\d{3}', light1, 'Control.Level/40' \\],.*"));
        assertTrue(dashboard.Modules.contains(recorded.getModule()));

        listen();
        commands.clear();
        hg.runProgram(recorded);
        waitIdle(recorded);
        // The replay sends both recorded commands in order to the same light.
        assertEquals("[1 Control.On, 1 Control.Level/40]", commands.toString());
    }

    // Rules: config parsing reads only the config object, also at the start of the script.
    @Test
    public void configReadsOnlyTheConfigObject() {
        // The script throws right after its config object. An empty error therefore shows that
        // config() did not run the rest of the script.
        ProgramScript p = program("Config", "config = { options: {\n level: [ 'Slider', { min: 0, default: 5 } ] } };\nthrow new Error('ran at config');");
        assertEquals("", p.getProgramError());
        // The default of 5 in the script is read back as the Double 5.0.
        assertEquals(5.0, p.getComponents().get("level").getConfiguration().get("default"));
        ProgramScript bad = program("Bad", "// options\nvar config = { options: { level: [ 'Knob', {} ] } };");
        // With an unknown component type 'Knob', config sets an error naming that type. Here the
        // config object is declared with var and follows a comment line.
        assertTrue(bad.getProgramError(), bad.getProgramError().contains("Knob"));
    }

    // Rules: an interval tick runs the program for each scheduled module, and the script API works on that thread.
    @Test
    public void intervalTickRunsProgramOnScheduledModules() throws Exception {
        // module is the scheduled module the run is for. scheduledModules() and the timed script
        // address the same light, giving three commands per tick.
        ProgramScript p = program("Tick", "module.toggle(); $$.program.scheduledModules().on();"
                + " $$.program.script([[ 0, 'homegenie.local/HomeAutomation.Test/1', 'Control.Level/40' ]]);");
        schedule(p, new IntervalEventInstance(), light);
        Field tick = HomeGenieManager.class.getDeclaredField("schedulerRunnable");
        tick.setAccessible(true);
        // Pausing first makes the tick arm no next one. The assertion at the end of this test
        // checks that.
        hg.pause();
        ((Runnable) tick.get(hg)).run();
        assertEquals("", p.getProgramError());
        // The order follows the script: Toggle from module, On from scheduledModules, and Level/40
        // at offset 0 of the script.
        assertEquals("[1 Control.Toggle, 1 Control.On, 1 Control.Level/40]", commands.toString());
        // the manager was paused while the tick ran: it arms no next tick
        Field task = HomeGenieManager.class.getDeclaredField("schedulerTask");
        task.setAccessible(true);
        assertNull(task.get(hg));
    }

    // Rules: module events trigger as their type says; Event.Any takes any module.
    @Test
    public void moduleEventTriggersAsTheEventSays() throws Exception {
        ProgramScript p = program("On", "module.command('Control.Off');");
        ModuleEventInstance switchOn = new ModuleEventInstance();
        switchOn.EventType = "Event.Switch.On";
        schedule(p, switchOn, light);
        // Level 0 to 1 is a switch-on, so the program runs once and sends Control.Off.
        hg.updateServiceModule(light, "Status.Level", "1", new Date());
        waitIdle(p);
        // Level 1 to 0.5 is not counted as a switch-on, so no second Control.Off may be recorded.
        hg.updateServiceModule(light, "Status.Level", "0.5", new Date());
        waitIdle(p);
        assertEquals("[1 Control.Off]", commands.toString());

        ProgramScript any = program("Any", "");
        ModuleEventInstance anyEvent = new ModuleEventInstance();
        anyEvent.EventType = "Event.Any";
        schedule(any, anyEvent, light);
        // An Event.Any schedule ties the program to the light whatever the light's change.
        assertEquals(1, HomeGenieHelper.getModulePrograms(light, any).size());
    }

    // Rules: errors end the run with their text, also errors without a message; a recorded "//" toggle runs the program.
    @Test
    public void programErrorsAndProgramToggles() throws Exception {
        ProgramScript broken = program("Broken", "throw new Error('boom');");
        // Called before the run; the same call appears before the event-driven run in
        // moduleEventRunsProgramThatSwitchesLight.
        LocalServiceConnector.getInstance().getModules();
        hg.runProgram(broken);
        waitIdle(broken);
        assertTrue(broken.getProgramError(), broken.getProgramError().contains("boom"));
        // The failure also reaches the program's status parameter as Error.
        assertTrue(updates.toString(), updates.contains(broken.getId() + " Program.Status=Error"));

        ProgramScript quiet = program("Quiet", "1;");
        hg.runProgram(quiet, new HomeGenieManager.ProgramScriptEventListener() {
            public void onProgramStart(ProgramScript program) { }
            // An exception from the stop callback ends the run as an error.
            public void onProgramStop(ProgramScript program, Object result) { throw new IllegalStateException(); }
            public void onProgramError(ProgramScript program, Exception error) { }
        });
        waitIdle(quiet);
        // The IllegalStateException has no message, so its class name becomes the error text.
        assertEquals("java.lang.IllegalStateException", quiet.getProgramError());

        ProgramScript target = program("Target", "$$.modules.withName('Hall').on();");
        // A script entry with the '//' address sends a Programs.Toggle API command for the target
        // program id, with group "Home".
        ProgramScript toggler = program("Toggler", "$$.program.script([[ 0, '//', 'Programs.Toggle/" + target.getId() + "/Home' ]]);");
        hg.runProgram(toggler);
        waitIdle(toggler);
        // The toggled target runs on its own, so the test waits for it as well before checking its
        // On command.
        waitIdle(target);
        assertEquals("", toggler.getProgramError());
        assertEquals("[1 Control.On]", commands.toString());

        // toggles without an address or of an unknown program fail; a bad group escape leaves the group out
        List<String> replies = new ArrayList<>();
        RequestCallback reply = new RequestCallback() {
            public void onRequestSuccess(RequestResult result) { replies.add("ok"); }
            public void onRequestError(RequestResult result) { replies.add("error"); }
        };
        // The paths are, in order: no program id, an unknown id "nope", and a valid id followed by
        // the invalid percent escape "%zz" as group.
        for (String path : new String[]{"/api/Programs.Toggle", "/api/Programs.Toggle/nope", "/api/Programs.Toggle/" + target.getId() + "/%zz"})
            LocalServiceConnector.getInstance().apiRequest(path, reply);
        waitIdle(target);
        // Only the third request succeeds. Its bad group is left out instead of failing the
        // toggle.
        assertEquals("[error, error, ok]", replies.toString());
        // The second On comes from the target run started by that third request.
        assertEquals("[1 Control.On, 1 Control.On]", commands.toString());
    }

    // Rules: a programs file that cannot be copied to Downloads is not registered as a download.
    @Test
    public void failedProgramsCopyIsNoDownload() {
        // A directory at the programs file's path makes copying it as a file fail.
        assertTrue(context.getFileStreamPath("programs.v2.bin").mkdirs());
        com.lorbefen.homegenie.core.utility.StorageHelper.downloadPrograms(context);
        // After the failed copy, the download manager's completed-download count must stay at
        // zero.
        assertEquals(0, shadowOf((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount());
    }
}
