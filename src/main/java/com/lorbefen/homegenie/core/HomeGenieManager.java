/*
 * Central singleton that holds the app's groups, modules, JavaScript programs and connector
 * settings, and ties each module to the service connector that provides it. loadConfiguration
 * fills the lists from storage or from a SerializableSettings bundle, then initConfiguration
 * relinks group entries to the shared module instances, builds connectors from the settings and
 * binds UPnP. resume starts connectors, voice control, text-to-speech and a once-a-minute timer;
 * pause stops them again. Module changes enter through updateServiceModule, which notifies the
 * listener and checks each enabled program's module-event schedules, while timer ticks check
 * interval schedules. Programs run as FutureTasks built by getProgramRunnable, on a five-thread
 * pool or on the timer thread, and a program's isRunning flag keeps it from running twice at once.
 */
package com.lorbefen.homegenie.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.lorbefen.homegenie.core.connectors.HomeGenieServer;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenie.core.data.ModuleReference;
import com.lorbefen.homegenie.core.data.ProgramResource;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.data.SerializableSettings;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenie.core.scripting.JavascriptEngine;
import com.lorbefen.homegenie.core.scripting.api.ModuleHelper;
import com.lorbefen.homegenie.core.scripting.api.ModulesManager;
import com.lorbefen.homegenie.core.utility.StorageHelper;
import com.lorbefen.homegenie.core.utility.UpnpManager;
import com.lorbefen.homegenie.core.utility.Util;
import com.lorbefen.homegenie.core.utility.VoiceControl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Also acts as the voice-control listener: recognised commands and recognition errors come back
 * through onRecognition and onError.
 */
public class HomeGenieManager implements VoiceControl.VoiceControlListener {
    /**
     * Value written into module.tag by saveConnector to mark modules of a connector; any module
     * still carrying it after the merge is removed.
     */
    public static final String TAG_MODULE_DELETE = "DEL";
    private static final int DEFAULT_THREAD_POOL_SIZE = 5;
    /**
     * Holds the singleton; dispose clears it, so the next getInstance call builds a new manager
     * that starts paused.
     */
    private static final AtomicReference<HomeGenieManager> homeGenieManager = new AtomicReference<>();
    /**
     * Created lazily by initConfiguration or resume and cleared by dispose after unbinding.
     */
    private static final AtomicReference<UpnpManager> upnpManager = new AtomicReference<>();
    /**
     * Static, so it is shared across manager instances; loadConfiguration replaces it, and
     * initConfiguration swaps in a new Settings when it or its connector list is null.
     */
    private static Settings settings;
    /**
     * runProgram submits FutureTasks here; stopProgram casts it to ThreadPoolExecutor to pull
     * queued tasks, which matches what Executors.newFixedThreadPool returns.
     */
    private final ExecutorService programsExecutorService = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
    private final LocalServiceConnector localServiceConnector;
    /**
     * Keyed by serviceId; the local connector is put in by the constructor, all others by
     * addConnector.
     */
    private final HashMap<String, ServiceConnector> connectors;
    private final JavascriptEngine defaultJavascriptEngine;
    /**
     * Volatile because the timer thread reads it at the end of each tick while pause and resume
     * write it from the caller's thread; it starts true so nothing is scheduled before resume.
     */
    private volatile boolean isPaused;
    private VoiceControl voiceControl;
    private TextToSpeech textToSpeech;
    /**
     * The one pending one-shot tick; scheduleNext cancels it before arming a new one, and pause
     * cancels it.
     */
    private TimerTask schedulerTask;
    private ArrayList<Group> groups;
    private ArrayList<Module> modules;
    private ArrayList<ProgramScript> programs;
    private Context context;
    private EventListener eventListener;
    private ErrorListener errorListener;
    private VoiceControl.VoiceControlCallback voiceControlCallback;
    /**
     * Body of each minute tick. For every enabled program it checks interval schedules, and when
     * the elapsed minutes are a multiple of the schedule's Interval it updates each referenced
     * module and runs the program.
     */
    private final Runnable schedulerRunnable = new Runnable() {
        @Override
        public void run() {
            if (programs != null) {
                for (ProgramScript program : programs) {
                    if (!program.isEnabled())
                        continue;

                    for (EventSchedule schedule : program.getSchedules()) {
                        if (schedule.getType().equals(IntervalEventInstance.class)) {
                            IntervalEventInstance intervalEvent = schedule.getEvent(IntervalEventInstance.class);
                            // calculates minutes elapsed since the start of the current 12-hour period (Calendar.HOUR)
                            Calendar date = Calendar.getInstance();
                            date.set(Calendar.HOUR, 0);
                            date.set(Calendar.MINUTE, 0);
                            date.set(Calendar.SECOND, 0);
                            date.set(Calendar.MILLISECOND, 0);
                            // Worked example at 14:30: setting HOUR to 0 moves the reference back
                            // to 12:00, so elapsedMinutes is 150; an Interval of 15 fires because
                            // 150 % 15 is 0, while an Interval of 20 does not because 150 % 20 is
                            // 10.
                            long elapsedMinutes = (new Date().getTime() - date.getTimeInMillis()) / 1000 / 60;
                            if (elapsedMinutes % intervalEvent.Interval == 0) {
                                for (ModuleReference moduleRef : intervalEvent.getModuleReferenceList()) {
                                    // A module reference that no longer resolves is skipped; the
                                    // other references of the same schedule still run.
                                    Module module = getModule(moduleRef.ServiceId, moduleRef.Domain, moduleRef.Address);
                                    if (module != null) {
                                        // create fake sensor signal: update parameter "Scheduler.IntervalTick"
                                        ModuleParameter parameter = new ModuleParameter("Scheduler.IntervalTick", String.valueOf(System.currentTimeMillis()));
                                        // The parameter is set straight on the module rather than
                                        // through updateServiceModule, so no listener is notified
                                        // and no module-event schedule reacts to the tick.
                                        module.setParameter(parameter.Name, parameter.Value, new Date());
                                        // execute program
                                        HashMap<String, Object> options = new HashMap<>();
                                        options.put("program", program.getId());
                                        // Uses the same option keys as runs triggered by module
                                        // events, except that there is no "selection" entry here.
                                        options.put("module", new ModuleHelper(HomeGenieManager.this, module));
                                        options.put("parameter", parameter);
                                        options.put("tag", schedule.getTag());
                                        Runnable runnable = getProgramRunnable(program, options, null);
                                        // The program runs right here on the timer thread, not in
                                        // the executor; its task is set before it runs, so
                                        // stopProgram can cancel it between script commands. A
                                        // null runnable means the program is already running,
                                        // and this tick skips it.
                                        if(null != runnable) {
                                            FutureTask<?> task = new FutureTask<>(runnable, null);
                                            program.futureTask = task;
                                            task.run();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The timer is re-armed only after every due program has finished. A tick at 10:00
            // with a 90-second run re-arms for 10:02, so 10:01 is never checked. A tick that ends
            // after pause arms nothing; resume arms the next one.
            if (!isPaused) HomeGenieManager.this.scheduleNext();
        }
    };

    /**
     * Registers the local connector under its own serviceId and starts paused; the timer is only
     * armed by resume.
     */
    public HomeGenieManager() {
        localServiceConnector = LocalServiceConnector.getInstance();
        localServiceConnector.setHost(this);

        connectors = new HashMap<>();
        connectors.put(localServiceConnector.getSettings().serviceId, localServiceConnector);

        isPaused = true;

        // Shared engine that updateServiceModule uses to evaluate event conditions; each program
        // run gets its own engine instead.
        defaultJavascriptEngine = new JavascriptEngine();
    }

    /**
     * Replaces every stored entry with the same serviceId by the given one. Matches are collected
     * first so the list is not changed while being iterated. Example: [B(old), A] with B(new)
     * becomes [A, B(new)], because the new entry is appended at the end.
     */
    private void addSettings(Settings.ConnectorSettings connector) {
        ArrayList<Settings.ConnectorSettings> connectors = new ArrayList<>();
        for (Settings.ConnectorSettings connectorSettings : settings.connectors) {
            if (connectorSettings.serviceId.equals(connector.serviceId)) {
                connectors.add(connectorSettings);
            }
        }
        HomeGenieManager.settings.connectors.removeAll(connectors);
        HomeGenieManager.settings.connectors.add(connector);
    }

    /**
     * Does nothing unless the UPnP manager, its service and its control point all exist; otherwise
     * it rebinds and starts a fresh search, passing resetSearch on to unbind.
     */
    public static void discovery(boolean resetSearch) {
        UpnpManager um = getUpnpManager();
        if (null != um && null != um.getService() && null != um.getService().getControlPoint()) {
            um.unbind(resetSearch);
            um.bind();
            um.getService().getControlPoint().search();
        }
    }

    /**
     * Creates the manager on first use, and again after dispose has cleared it.
     */
    public static HomeGenieManager getInstance() {

        if (homeGenieManager.get() == null) {
            homeGenieManager.set(new HomeGenieManager());
        }

        return homeGenieManager.get();
    }

    public static UpnpManager getUpnpManager() {
        return upnpManager.get();
    }

    /**
     * Returns true as soon as any module in any group of activeGroups has the same provider id,
     * domain and address as module; this lets saveConnector keep group entries the remote service
     * still lists.
     */
    private boolean hasGroupModule(ArrayList<Group> activeGroups, Group group, Module module) {
        boolean result = false;
        for (Group g : activeGroups) {
            for (Module m : g.Modules) {
                if (module.getProviderId().equals(m.getProviderId()) && module.Domain.equals(m.Domain) && module.Address.equals(m.Address)) {
                    result = true;
                    break;
                }
            }
            if (result)
                break;
        }
        return result;
    }

    /**
     * Appends to the program list, which must already exist; initConfiguration guarantees that it
     * does.
     */
    public ProgramScript addProgram(String program) {
        ProgramScript newProgram = new ProgramScript(program);
        programs.add(newProgram);

        return newProgram;
    }

    /**
     * A serviceId not yet known gets a new connector, built by reflection through a constructor
     * that takes ConnectorSettings, with HomeGenieServer used when className is empty. Any failure
     * is only logged, and null is returned. A known serviceId reuses the existing connector and
     * hands it the new settings.
     */
    public ServiceConnector addConnector(Settings.ConnectorSettings configuration) {
        ServiceConnector connector = null;
        if (!connectors.containsKey(configuration.serviceId)) {
            if (configuration.className.isEmpty()) {
                configuration.className = HomeGenieServer.class.getCanonicalName();
            }
            try {
                connector = (ServiceConnector) Class.forName(configuration.className).getConstructor(Settings.ConnectorSettings.class).newInstance(configuration);
                connector.setHost(this);
                // The UUID is written into the settings object itself, so the next save keeps it
                // and later calls find the connector under the same key.
                if (configuration.serviceId == null || configuration.serviceId.isEmpty()) {
                    configuration.serviceId = UUID.randomUUID().toString();
                }
                connectors.put(configuration.serviceId, connector);
            } catch (Exception e) {
                Log.d("addConnector", e.toString());
            }
        } else {
            connector = connectors.get(configuration.serviceId);
            connector.replaceSettings(configuration);
        }
        return connector;
    }

    /**
     * Pauses everything, unbinds UPnP with a reset and clears both static references; callers that
     * still hold this instance keep a paused manager.
     */
    public void dispose() {
        this.pause();
        if (getUpnpManager() != null) {
            getUpnpManager().unbind(true);
            upnpManager.set(null);
        }
        homeGenieManager.set(null);
    }

    /**
     * Three forms are accepted, all compared case-insensitively: provider/domain/address,
     * domain/address, or a plain module name. The first matching active module wins, and null is
     * returned when nothing matches.
     */
    public Module findModule(String name) {

        Module result = null;

        if (name.contains("/")) {
            // @ModuleId = <provider_id>/<module_domain>/<module_address>
            // @ModuleId = <module_domain>/<module_address>
            String[] id = name.split("/");

            if (id.length == 3) {
                String provider = id[0].trim().toLowerCase();
                String domain = id[1].trim().toLowerCase();
                // Domain suffix matching: "light" becomes ".light" and matches a module domain
                // "HomeAutomation.Light", because ".homeautomation.light" ends with ".light".
                if (!domain.contains(".")) domain = "." + domain;
                String address = id[2].trim().toLowerCase();

                ArrayList<Module> mods = getActiveModules();
                for (Module m : mods) {
                    // FEAT: module domain wildcard
                    String moduleDomain = "." + m.Domain.toLowerCase();
                    if (m.getProviderId().toLowerCase().equals(provider)
                            && moduleDomain.endsWith(domain)
                            && m.Address.toLowerCase().equals(address)) {
                        result = m;
                        break;
                    }
                }


            } else {

                String domain = id[0].trim().toLowerCase();
                if (!domain.contains(".")) domain = "." + domain;
                String address = id[1].trim().toLowerCase();

                ArrayList<Module> mods = getActiveModules();
                for (Module m : mods) {
                    // FEAT: module domain wildcard
                    String moduleDomain = "." + m.Domain.toLowerCase();
                    if (moduleDomain.endsWith(domain)
                            && m.Address.toLowerCase().equals(address)) {
                        result = m;
                        break;
                    }
                }
            }


        } else {

            // no slashes found, so MUST be a Module.Name here

            name = name.toLowerCase();
            ArrayList<Module> mods = getActiveModules();
            for (Module m : mods) {
                if (m.Name.toLowerCase().equals(name)) {
                    result = m;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Keeps only enabled groups that have at least one module whose connector exists and is
     * enabled, in list order, so that positions line up with getDashboard.
     */
    public ArrayList<Group> getActiveDashboards() {
        ArrayList<Group> activeGroups = new ArrayList<>();
        ArrayList<Group> groups = getGroups();
        for (Group g : groups) {
            if (g != null) {
                if (g.isEnabled()
                        && g.Modules != null) {
                    int mods = 0;
                    for (Module m : g.Modules) {
                        if (m != null
                                && m.getConnector() != null
                                && m.getConnector().isEnabled())
                            mods++;
                    }
                    if (mods > 0) activeGroups.add(g);
                }
            }
        }
        return activeGroups;
    }

    public ArrayList<Module> getActiveModules() {

        return Util.getActiveModules(getModules());
    }

    public ServiceConnector getConnector(String serviceId) {
        return connectors.containsKey(serviceId) ? connectors.get(serviceId) : null;
    }

    public HashMap<String, ServiceConnector> getConnectors() {
        return connectors;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Rebuilds the active list on each call; a position that is negative or past the end gives
     * null.
     */
    public Group getDashboard(int position) {

        Group result = null;

        ArrayList<Group> activeGroups = getActiveDashboards();
        if (activeGroups != null && position >= 0 && position < activeGroups.size()) {
            result = activeGroups.get(position);
        }

        return result;
    }

    public JavascriptEngine getDefaultJavascriptEngine() {
        return defaultJavascriptEngine;
    }

    /**
     * Collects the group's runnable program modules whose connector is present and enabled;
     * group.Modules must not be null.
     */
    public ArrayList<Module> getGroupPrograms(Group group) {
        ArrayList<Module> programList = new ArrayList<>();
        for (Module m : group.Modules) {
            if (m != null) {
                if (Module.isRunnableProgram(m)
                        && m.getConnector() != null
                        && m.getConnector().isEnabled())
                    programList.add(m);
            }
        }
        return programList;
    }

    public ArrayList<Group> getGroups() {
        if (null == groups) groups = new ArrayList<>();

        return groups;
    }

    public LocalServiceConnector getLocalServiceConnector() {
        return localServiceConnector;
    }

    public Module getModule(String providerId, String domain, String address) {

        return Util.getModule(modules, providerId, domain, address);
    }

    public ArrayList<Module> getModules() {
        if (null == this.modules) this.modules = new ArrayList<>();

        return this.modules;
    }

    /**
     * Linear search by id; returns null when no program has that id.
     */
    public ProgramScript getProgram(String programId) {

        ProgramScript result = null;

        for (ProgramScript programScript : this.programs) {
            if (programScript.getId().equals(programId)) {
                result = programScript;
                break;
            }
        }

        return result;
    }

    /**
     * Returns null when the program is already marked running. Otherwise it sets isRunning right
     * away, before the runnable executes, so a task that is still waiting in the pool also blocks
     * a second start. The program text and the options are read now, so later edits do not affect
     * this run.
     */
    public Runnable getProgramRunnable(ProgramScript program, HashMap<String, Object> options, ProgramScriptEventListener listener) {
        if (program.isRunning)
            return null;

        program.isRunning = true;
        program.resetProgramError();
        String programText = program.getProgramText();
        ModulesManager interfaceModule = options != null && options.containsKey("module")
                ? (ModulesManager) options.get("module") : null;
        ModuleParameter environmentParameter = options != null && options.containsKey("parameter")
                ? (ModuleParameter) options.get("parameter") : null;
        // The local connector's virtual module for this program, addressed by the program id; when
        // it is missing, all status updates are skipped.
        final Module programModule = localServiceConnector.getModule("HomeAutomation.HomeGenie", program.getId());

        return () -> {

            if (programModule != null) {
                // These go through updateServiceModule, so they notify the event listener and can
                // trigger module-event schedules of other programs.
                updateServiceModule(programModule.getConnector(), programModule.Domain, programModule.Address, "Program.Status", "Running", new Date());
                updateServiceModule(programModule.getConnector(), programModule.Domain, programModule.Address, "Status.Error", "", new Date());
            }

            if (listener != null) listener.onProgramStart(program);

            // A new engine per run keeps one run's script state away from the others and away from
            // the condition engine.
            JavascriptEngine engine = new JavascriptEngine();
            try {
                // The triggering module is passed to getResourceMap so that component options can
                // be read from that module's parameters.
                Module instance = interfaceModule != null && interfaceModule.get() != null ? interfaceModule.get().instance() : null;
                Object lastResult = engine.run(
                        programText,
                        new Object[]{options, interfaceModule, environmentParameter},
                        getResourceMap(program, instance));

                if (listener != null) listener.onProgramStop(program, lastResult);
            } catch (Exception e) {
                // Strips a leading "Wrapped ...:" prefix up to the first colon. Example: "Wrapped
                // java.lang.Exception: boom" becomes " boom", keeping the leading space; a message
                // that does not start with "Wrapped " is kept whole.
                String exceptionMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                int start = exceptionMessage.indexOf("Wrapped ");
                if (start == 0) {
                    int end = exceptionMessage.indexOf(":");
                    if (end > start) {
                        exceptionMessage = exceptionMessage.substring(end + 1);
                    }
                }
                program.setProgramError(exceptionMessage);
                if (programModule != null) {
                    updateServiceModule(programModule.getConnector(), programModule.Domain, programModule.Address, "Program.Status", "Error", new Date());
                    updateServiceModule(programModule.getConnector(), programModule.Domain, programModule.Address, "Status.Error", exceptionMessage, new Date());
                }
                if (listener != null) listener.onProgramError(program, e);
                // The per-run listener is told first, then the manager-wide error listener.
                if (errorListener != null) errorListener.onProgramError(program);
            }

            // Reached after both success and error, so the program can run again and its status
            // goes back to Idle.
            program.isRunning = false;

            if (programModule != null) {
                updateServiceModule(programModule.getConnector(), programModule.Domain, programModule.Address, "Program.Status", "Idle", new Date());
            }
        };
    }

    public ArrayList<ProgramScript> getPrograms() {
        return programs;
    }

    /**
     * Builds the named values a script sees. Program resources are added first, then each
     * component's value is put under its tag, replacing any resource with the same tag.
     */
    public HashMap<String, Object> getResourceMap(ProgramScript program, Module programModule) {

        HashMap<String, Object> resources = new HashMap<>();

        // 1. load pre-defined resources (if any)
        for (ProgramResource r : program.getResources()) {
            resources.put(r.Tag, r.Data);
        }

        // 2. load program components as named resources containing configuration values
        for (ProgramScript.ProgramComponent component : program.getComponents().values()) {
            Object value = null;
            // A bindable module supplies "Program.<id>.Options.<tag>". Example: for program 12 and
            // tag delay it reads Program.12.Options.delay; otherwise the program's own
            // "Options.<tag>" setting is used.
            if (component.canBindModule(programModule)) {
                // value from virtual program module
                if (null != programModule.getParameter("Program." + program.getId() + ".Options." + component.tag)) {
                    value = programModule.getParameter("Program." + program.getId() + ".Options." + component.tag).Value;
                }
            } else {
                value = program.getSettings().get("Options." + component.tag);
            }
            if (value == null) {
                // fallback on default
                value = component.getConfiguration().get("default");
            }
            resources.put(component.tag, value);
        }

        return resources;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Brings freshly loaded data into a working state: it fills in missing lists and settings,
     * relinks groups, builds connectors, attaches each module to its provider's connector and
     * creates UPnP once.
     */
    public void initConfiguration(Context context) {

        if (null == this.groups) this.groups = new ArrayList<>();
        if (null == this.modules) this.modules = new ArrayList<>();
        if (null == this.programs) this.programs = new ArrayList<>();

        ArrayList<ProgramScript> currentPrograms = getPrograms();
        for (ProgramScript p : currentPrograms) {
            p.config();
        }

        if (null == settings || null == settings.connectors) {
            settings = new Settings();
        }

        try {
            // Replaces each group entry with the module-list instance that has the same provider,
            // domain and address, so an update to a module shows in every group that lists it.
            for (Group g : groups) {
                for (int m = 0; m < g.Modules.size(); m++) {
                    Module gm = g.Modules.get(m);
                    for (Module localModule : modules) {
                        if (gm.getProviderId().equals(localModule.getProviderId())
                                && gm.Domain.equals(localModule.Domain)
                                && gm.Address.equals(localModule.Address)) {
                            g.Modules.set(m, localModule);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Any failure while relinking, such as a group whose Modules list is null, empties
            // both groups and modules; programs and settings are kept.
            groups = new ArrayList<>();
            modules = new ArrayList<>();
        }

        // load connectors
        for (Settings.ConnectorSettings connector : settings.connectors) {
            addConnector(connector);
        }
        // Modules whose provider id has no connector keep the connector they already had.
        for (Module module : modules) {
            String providerId = module.getProviderId();
            if (connectors.containsKey(providerId)) {
                module.setConnector(connectors.get(providerId));
            }
        }

        if (getUpnpManager() == null) {
            upnpManager.set(new UpnpManager(context));
            getUpnpManager().bind();
        }
    }

    /**
     * True only if at least one connector other than the local one is enabled.
     */
    public boolean isConfigured() {
        int numberOfConfiguredServices = 0;
        for (ServiceConnector connector : connectors.values()) {
            if (connector.isEnabled() && !(connector instanceof LocalServiceConnector))
                numberOfConfiguredServices++;
        }
        return numberOfConfiguredServices > 0;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void listenVoiceControl() {
        listenVoiceControl(null);
    }

    /**
     * Replaces all in-memory data with what is stored for this context, then runs
     * initConfiguration.
     */
    public void loadConfiguration(Context context) {
        this.context = context;
        this.groups = StorageHelper.loadGroups(context);
        this.modules = StorageHelper.loadModules(context);
        this.programs = StorageHelper.loadPrograms(context);
        settings = StorageHelper.loadSettings(context);
        initConfiguration(context);
    }

    public void notifyControlRequest(Module module, String parameter) {
        if (null != eventListener) {
            eventListener.onControlRequest(module, parameter);
        }
    }

    /**
     * One-shot callback: it is cleared after the first error or recognition, so later results only
     * show the toast.
     */
    @Override
    public void onError(String message) {
        Toast.makeText(context, "Speech Recognition error: " + message, Toast.LENGTH_LONG).show();
        if(null != voiceControlCallback) {
            voiceControlCallback.onError(message);
            voiceControlCallback = null;
        }
    }

    @Override
    public void onRecognition(String command) {
        Toast.makeText(context, "Executing command: " + command, Toast.LENGTH_LONG).show();
        // The command is carried out before the caller's callback sees it.
        voiceControl.interpretInput(command);
        if(null != voiceControlCallback) {
            voiceControlCallback.onRecognition(command);
            voiceControlCallback = null;
        }
    }

    /**
     * The flag is set first, so a tick that is already running does not re-arm the timer when it
     * ends; canceling the task stops only a tick that has not started.
     */
    public void pause() {
        this.isPaused = true;

        if (getUpnpManager() != null) getUpnpManager().pause();

        for (ServiceConnector connector : connectors.values()) {
            connector.pause();
        }
        if (null != voiceControl) {
            voiceControl.stopListening();
        }
        if (null != schedulerTask) {
            try {
                schedulerTask.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    public void playSound(String command) {
        try {
            Util.playSound(context, command);
        } catch (Exception e) {
            showToast("Play sound error!\n" + e.getLocalizedMessage());
        }
    }

    /**
     * Refuses the local connector. Otherwise it pauses the connector, and if it is registered,
     * drops its modules from every group and from the module list, removes its settings entry and
     * saves in the background.
     */
    public boolean removeConnector(ServiceConnector connector) {
        if (connector instanceof LocalServiceConnector) return false;
        connector.pause();
        String serviceId = connector.getSettings().serviceId;
        if (connectors.containsKey(serviceId)) {
            connectors.remove(serviceId);
            for (Group group : groups) {
                group.Modules.removeAll(connector.getModules());
            }
            modules.removeAll(connector.getModules());
            settings.connectors.remove(connector.getSettings());
            saveConfiguration(null);
            return true;
        }
        return false;
    }

    /**
     * Returns the index the program had, or -1 when it was not in the list.
     */
    public int removeProgram(ProgramScript program) {
        int cursor = programs.indexOf(program);
        if (cursor >= 0)
            programs.remove(cursor);
        return cursor;
    }

    /**
     * Must run before the voice, speech and scheduling features work: it creates voice control and
     * text-to-speech once each and arms the first tick.
     */
    public void resume(Context context) {

        isPaused = false;
        this.context = context;
        if (getUpnpManager() == null) {

            upnpManager.set(new UpnpManager(context));

            getUpnpManager().bind();
        }
        getUpnpManager().resume();
        for (ServiceConnector connector : connectors.values()) {
            connector.resume();
        }
        if (null == voiceControl) {
            // The voice control gets the group and module lists that exist at this moment.
            voiceControl = new VoiceControl(HomeGenieManager.this, groups, modules);
        }
        voiceControl.initialize();
        if (null == textToSpeech) {
            try {
                textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                    }
                });
            } catch (Exception ignored) {
            }
        }
        scheduleNext();
    }

    /**
     * Runs the first program whose name matches exactly; when no name matches, nothing happens.
     */
    public void runProgram(String name) {
        for (ProgramScript program : programs) {
            if (program.getProgramName().equals(name)) {
                runProgram(program);
                break;
            }
        }
    }

    /**
     * Each call starts its own thread, which writes settings, groups, modules and programs in that
     * order; the callback runs on that thread, not on the main thread.
     */
    public void saveConfiguration(final ConfigurationCallback onComplete) {
        new Thread(() -> {
            StorageHelper.saveSettings(context, settings);
            StorageHelper.saveGroups(context, groups);
            StorageHelper.saveModules(context, modules);
            savePrograms();
            if (null != onComplete) onComplete.onConfigurationSaved();
        }).start();
    }

    /**
     * Merges a connector's fresh module and group lists into local state while keeping local
     * dashboard preferences, then saves. Local modules of the connector that the remote list no
     * longer has are removed.
     */
    public void saveConnector(Settings.ConnectorSettings connectorSettings, ArrayList<Group> newGroups, ArrayList<Module> newModules) {
        //
        // Save connector configuration
        //
        final ServiceConnector service = addConnector(connectorSettings);
        addSettings(connectorSettings);

        //
        // Mark existing modules to delete
        //
        for (Module module : modules) {
            if (connectorSettings.serviceId.equals(module.getProviderId())) {
                module.tag = TAG_MODULE_DELETE;
            }
        }

        //
        // Update modules list
        //
        for (Module remoteModule : newModules) {
            remoteModule.setConnector(service);

            boolean added = false;
            for (Module localModule : modules) {
                if (remoteModule.getProviderId().equals(localModule.getProviderId())
                        && remoteModule.Domain.equals(localModule.Domain)
                        && remoteModule.Address.equals(localModule.Address)) {
                    // Update module (except parameters set for modules representation on Dashboard)
                    localModule.setConnector(service);
                    localModule.Name = remoteModule.Name;
                    localModule.Description = remoteModule.Description;
                    localModule.DeviceType = remoteModule.DeviceType;
                    localModule.tag = remoteModule.tag;
                    // Parameters starting with Widget.Preference. or Module.Preference. keep their
                    // local values; the remote ones with these prefixes are ignored.
                    for (ModuleParameter parameter : remoteModule.Properties) {
                        if (!parameter.Name.startsWith("Widget.Preference.")
                                && !parameter.Name.startsWith("Module.Preference.")) {
                            localModule.setParameter(parameter.Name, parameter.Value, parameter.UpdateTime);
                        }
                    }
                    added = true;
                    break;
                }
            }
            if (!added) {
                // Add module
                modules.add(remoteModule);
            }
        }

        // delete marked modules
        ArrayList<Module> modulesToDelete = new ArrayList<>();
        for (Module module : modules) {
            if (module.tag != null && module.tag.equals(TAG_MODULE_DELETE)) {
                modulesToDelete.add(module);
            }
        }
        modules.removeAll(modulesToDelete);

        // 1. remove all modules of current provider from group (if module no longer exists in remote service)
        for (Group group : groups) {
            modulesToDelete.clear();
            for (Module module : group.Modules) {
                if (module.getConnector() != null &&
                        module.getConnector().equals(service) &&
                        !hasGroupModule(newGroups, group, module)) {
                    modulesToDelete.add(module);
                }
            }
            group.Modules.removeAll(modulesToDelete);
        }
        // 2. add/update new modules to group
        modulesToDelete.clear();
        // Step two merges remote groups into local ones by exact name, adding only missing
        // modules; a remote group without a local namesake is added as it is.
        for (Group remote : newGroups) {
            boolean added = false;
            for (Group localGroup : groups) {
                if (remote.Name.equals(localGroup.Name)) {
                    // add existing modules
                    for (Module module : remote.Modules) {
                        boolean moduleAdded = false;
                        for (Module localModule : localGroup.Modules) {
                            if (module.getProviderId().equals(localModule.getProviderId())
                                    && module.Domain.equals(localModule.Domain)
                                    && module.Address.equals(localModule.Address)) {
                                moduleAdded = true;
                                break;
                            }
                        }
                        if (!moduleAdded) {
                            localGroup.Modules.add(module);
                        }
                    }
                    added = true;
                    break;
                }
            }
            if (!added) {
                // Add entire group
                groups.add(remote);
            }
        }
        // Update all groups modules from updated modules
        for (Group group : groups) {
            for (int m = 0; m < group.Modules.size(); m++) {
                Module sm = group.Modules.get(m);
                for (Module localModule : modules) {
                    if (sm.getProviderId().equals(localModule.getProviderId())
                            && sm.Domain.equals(localModule.Domain)
                            && sm.Address.equals(localModule.Address)) {
                        // update found module in group
                        group.Modules.set(m, localModule);
                        break;
                    }
                }
            }
        }

        saveConfiguration(null);
    }

    public void savePrograms() {
        StorageHelper.savePrograms(context, programs);
    }

    /**
     * Speaks only after resume has created text-to-speech; the return value is always false.
     */
    public boolean sayMessage(String msg, int queueMode) {
        if (null != textToSpeech) {
            textToSpeech.speak(msg, queueMode, null);
        }
        return false;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * Posts to the main looper, so program threads and other background threads can call it.
     */
    public void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    /**
     * Needs resume to have created voice control first.
     */
    public void stopListening() {
        voiceControl.stopListening();
    }

    public void stopProgram(ProgramScript program) {
        // cancel(true) interrupts the thread the program runs on. A task still waiting in the
        // queue would never run to clear the running flag, so it is taken out and the flag cleared.
        if (((ThreadPoolExecutor) programsExecutorService).remove((Runnable) program.futureTask)) program.isRunning = false;
        // Cancel on a finished task has no effect; a running program clears its own isRunning flag
        // when its script returns or throws.
        if (program.futureTask != null) program.futureTask.cancel(true);
    }

    /**
     * Arms a one-shot tick at the start of the next minute. Example: at 10:15:42.300 the delay is
     * 17,700 ms. At minute 59 the lenient Calendar rolls over into the next hour. Each call
     * creates a new Timer.
     */
    private void scheduleNext() {
        // next run at the start of the next minute
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, next.get(Calendar.MINUTE) + 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        long delay = next.getTimeInMillis() - System.currentTimeMillis();
        if (null != schedulerTask) {
            try {
                schedulerTask.cancel();
            } catch (Exception ignored) {
            }
        }
        schedulerTask = new TimerTask() {
            @Override
            public void run() {
                schedulerRunnable.run();
            }
        };
        try {
            new Timer().schedule(schedulerTask, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the module's own connector, domain and address, so the update goes through the normal
     * event path.
     */
    public void updateServiceModule(Module module, String parameterName, String newValue, Date time) {

        updateServiceModule(module.getConnector(), module.Domain, module.Address, parameterName, newValue, time);
    }

    /**
     * Passes connector status changes on to the event listener, if one is set.
     */
    public void updateServiceStatus(ServiceConnector service, int status) {
        if (null != eventListener) {
            eventListener.onStatusChange(service, status);
        }
    }

    /**
     * Needs voiceControl, which resume creates.
     */
    public void voiceControl() {
        if (voiceControl.getIsSupported()) {
            voiceControl.startListening();
        } else {
            Toast.makeText(context, "Speech recognition not supported on this device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A callback is stored only when recognition is supported and the callback is not null;
     * passing null leaves an earlier callback in place.
     */
    public void listenVoiceControl(VoiceControl.VoiceControlCallback callback) {
        boolean isSupported = voiceControl.getIsSupported();
        if (isSupported) {
            voiceControl.startListening();
            if(null != callback)
                voiceControlCallback = callback;
        } else {
            Toast.makeText(getContext(), "Speech recognition not supported on this device", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Main entry for parameter changes. It looks the module up through the connector and ignores
     * unknown modules. It sets the value, notifies the listener, and then, for every enabled
     * program, checks its module-event schedules against the change.
     */
    public void updateServiceModule(ServiceConnector serviceConnector, String domain, String address, String parameterName, String newValue, Date time) {

        Module module = serviceConnector.getModule(domain, address);

        if (module != null) {

            ModuleParameter result = module.setParameter(parameterName, newValue, time);

            if (null != eventListener) {
                eventListener.onModuleUpdated(module, parameterName);
            }

            for (ProgramScript program : programs) {

                if (!program.isEnabled())
                    continue;

                try {
                    // kept across the schedules of this program
                    boolean execute = false;
                    for (EventSchedule schedule : program.getSchedules()) {
                        if (schedule.getType().equals(ModuleEventInstance.class)) {
                            ModuleEventInstance moduleEvent = schedule.getEvent(ModuleEventInstance.class);

                            if (moduleEvent.matchesModule(module)) {

                                String condition = "";
                                // The event's parameter names are joined with commas; for example,
                                // names A and B give "A,B", which parameter.is receives.
                                String value = String.join(",", Util.getEventParameters(moduleEvent));

                                // Each case builds a script that the condition engine runs against
                                // the updated parameter. The Switch cases need a real change, for
                                // example from a first history value of 0 to a value above 0.
                                // Event.Any skips the script, and an event type not listed here
                                // leaves execute as it was.
                                switch (moduleEvent.EventType) {
                                    case "Event.Sensor.Triggered":
                                    case "Event.Sensor.DoorWindow.Open":
                                        condition = "parameter.is('" + value + "') && parameter.getDecimalValue() > 0;";
                                        break;
                                    case "Event.Sensor.DoorWindow.Close":
                                        condition = "parameter.is('" + value + "') && parameter.getDecimalValue() == 0;";
                                        break;
                                    case "Event.Switch.On":
                                        condition = "parameter.is('" + value + "') && parameter.history.getFirst().value == 0 &&  parameter.getDecimalValue() > 0;";
                                        break;
                                    case "Event.Switch.Off":
                                        condition = "parameter.is('" + value + "') && parameter.history.getFirst().value != 0 && parameter.getDecimalValue() == 0;";
                                        break;
                                    case "Event.Dimmer.Level":
                                        condition = "parameter.is('" + value + "');";
                                        break;
                                    case "Event.Any":
                                        execute = true;
                                        break;
                                    case "Event.Other":
                                        if (moduleEvent.EventParameter.equals(parameterName)) {
                                            // Applies only when the updated parameter is the
                                            // configured one; EventValue is an expression using v.
                                            // For example, "v > 20" becomes "var v =
                                            // parameter.Value; (v > 20)".
                                            condition = "var v = parameter.Value; (" + moduleEvent.EventValue + ")";
                                        }
                                        break;
                                }

                                if (!condition.isEmpty()) {
                                    // a failing condition script leaves the previous result unchanged
                                    try {
                                        // A null or non-Boolean result counts as a failure,
                                        // because the cast or the unboxing throws.
                                        execute = (Boolean) defaultJavascriptEngine.run(
                                                condition,
                                                new Object[]{
                                                        new HashMap<String, Object>() {{
                                                            put("program", program.getId());
                                                        }},
                                                        new ModuleHelper(HomeGenieManager.this, module),
                                                        result
                                                },
                                                getResourceMap(program, module));
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            if (execute) {
                                String tag = schedule.getTag();
                                HashMap<String, Object> options = new HashMap<>();
                                options.put("program", program.getId());
                                options.put("module", new ModuleHelper(HomeGenieManager.this, module));
                                options.put("parameter", module.getParameter(parameterName));
                                options.put("tag", tag);
                                options.put("selection", new ModulesManager(HomeGenieManager.this, moduleEvent.getModules()));
                                // runProgram marks the program running before it returns, so a
                                // later schedule of the same program in this loop is skipped
                                // unless the first run has already ended.
                                runProgram(program, options, null);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs with null options, so the script gets no "program" entry; a position outside the list
     * throws from ArrayList.get.
     */
    public void runProgram(int position) {
        runProgram(programs.get(position), null, null);
    }

    public void runProgram(ProgramScript program) {

        HashMap<String, Object> options = new HashMap<>();
        options.put("program", program.getId());

        runProgram(program, options, null);
    }

    /**
     * Same as the storage variant, but reads the four entries from a bundle with unchecked casts;
     * entries that are null become empty lists or default settings in initConfiguration.
     */
    public void loadConfiguration(Context context, SerializableSettings serializableSettings) {
        this.context = context;
        this.groups = (ArrayList<Group>) serializableSettings.get("groups");
        this.modules = (ArrayList<Module>) serializableSettings.get("modules");
        this.programs = (ArrayList<ProgramScript>) serializableSettings.get("programs");
        settings = (Settings) serializableSettings.get("settings");
        initConfiguration(context);
    }

    public void runProgram(int position, ProgramScriptEventListener listener) {
        runProgram(programs.get(position), null, listener);
    }

    public void runProgram(ProgramScript program, ProgramScriptEventListener listener) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("program", program.getId());

        runProgram(program, options, listener);
    }

    /**
     * Sends the run to the pool; when the program is already running, getProgramRunnable returns
     * null and the call does nothing.
     */
    public void runProgram(ProgramScript program, HashMap<String, Object> options, ProgramScriptEventListener listener) {

        Runnable runnable = getProgramRunnable(program, options, listener);
        if (null != runnable) {
            // The task is set before it can start, so the script never sees an earlier run's task.
            FutureTask<?> task = new FutureTask<>(runnable, null);
            program.futureTask = task;
            programsExecutorService.execute(task);
        }
    }

    /**
     * Called on whichever thread runs the program, either a pool thread or the timer thread.
     */
    public interface ProgramScriptEventListener {
        void onProgramStart(ProgramScript program);

        void onProgramStop(ProgramScript program, Object result);

        void onProgramError(ProgramScript program, Exception error);
    }

    /**
     * Called after the per-run listener whenever a program ends with an exception.
     */
    public interface ErrorListener {
        void onProgramError(ProgramScript program);
    }

    /**
     * Called on the caller's thread from updateServiceStatus, notifyControlRequest and
     * updateServiceModule.
     */
    public interface EventListener {
        void onStatusChange(ServiceConnector service, int status);

        void onControlRequest(Module module, String parameter);

        void onModuleUpdated(Module module, String parameter);
    }

    /**
     * Called on the background save thread once all four stores have been written.
     */
    public interface ConfigurationCallback {
        void onConfigurationSaved();
    }

}
