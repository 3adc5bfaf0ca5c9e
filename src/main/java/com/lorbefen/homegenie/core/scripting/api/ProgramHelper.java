/*
 * Chainable API handed to a running JavaScript program: most methods act on the shared
 * HomeGenieManager and return this, so script calls can be chained. option registers configurable
 * components whose change and display hooks call back into JavaScript through the Rhino context
 * and scope given to setContext, so setContext must run before those hooks fire. script replays a
 * recorded timeline of [delay, address, command] entries. It waits until each entry's offset from
 * the start, then routes the entry to a program toggle, a service connector or a module.
 * scheduledModules collects the modules targeted by the program's schedules.
 */
package com.lorbefen.homegenie.core.scripting.api;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ProgramResource;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;
import com.lorbefen.homegenie.core.scripting.JavascriptEngine;
import com.lorbefen.homegenie.core.utility.Util;
import com.lorbefen.homegenie.core.utility.VoiceControl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class ProgramHelper
{
    /**
     * Owning manager; toasts, sounds, speech, program runs and module lookups all go through it.
     */
    private HomeGenieManager homegenie;
    /**
     * The script this helper serves; its components, schedules, resources and futureTask are read
     * here. option does nothing when it is null.
     */
    private ProgramScript program;
    /**
     * Rhino context and scope stored by setContext and used only when a component hook calls a
     * JavaScript function; null until setContext is called.
     */
    private Context rhino;
    private Scriptable scope;

    public ProgramHelper(HomeGenieManager homegenie, ProgramScript program)
    {
        this.homegenie = homegenie;
        this.program = program;
    }

    /**
     * Posts the voice-control request to the main looper's Handler so listenVoiceControl runs on
     * the main thread; this method returns before listening starts.
     */
    public ProgramHelper listen(final VoiceControl.VoiceControlCallback callback)
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                homegenie.listenVoiceControl(callback);
            }
        });
        return this;
    }

    public ProgramHelper notify(String text)
    {
        homegenie.showToast(text);
        return this;
    }

    /**
     * Joins the two texts with a newline into a single toast, so "Door" and "open" show as two
     * lines.
     */
    public ProgramHelper notify(String text, String text2)
    {
        notify(text+"\n"+text2);
        return this;
    }

    /**
     * Creates the component named name on the first call and reuses it afterwards. Each call
     * replaces its settings with the map built from configuration, sets its type and installs a
     * fresh change listener. type must equal a ProgramComponentType constant name exactly, or
     * Enum.valueOf throws IllegalArgumentException.
     */
    public ProgramHelper option(String name, String type, final NativeObject configuration)
    {
        if (program != null) {
            ProgramScript.ProgramComponent component;
            HashMap<String, ProgramScript.ProgramComponent> components = program.getComponents();
            if (!components.containsKey(name)) {
                component = new ProgramScript.ProgramComponent();
                component.tag = name;

                component.getConfiguration().settings = JavascriptEngine.objectToMap(configuration);
                components.put(name, component);
            } else {
                component = components.get(name);
                component.getConfiguration().settings = JavascriptEngine.objectToMap(configuration);
            }

            component.type = Enum.valueOf(ProgramScript.ProgramComponentType.class, type);

            // The listener looks up the "change" or "display" function in configuration at call
            // time and invokes it with (name, value) in the stored scope, returning its result; if
            // that function is absent it returns null.
            component.setChangeListener(new ProgramScript.ChangeListener() {
                @Override
                public Object change(String name, Object value)
                {
                    Function callback = (Function) configuration.get("change");
                    if (callback != null) {
                        return callback.call(rhino, scope, scope, new Object[]{name, value});
                    }
                    return null;
                }

                @Override
                public Object display(String name, Object value)
                {
                    Function callback = (Function) configuration.get("display");
                    if (callback != null) {
                        return callback.call(rhino, scope, scope, new Object[]{name, value});
                    }
                    return null;
                }
            });
        }
        return this;
    }

    public ProgramHelper pause(double secs)
    {
        try
        {
            // Fractional seconds are allowed: 1.5 becomes 1500 ms. An interrupt (Stop) ends the
            // pause early and is kept, so the program's next module command throws.
            Thread.sleep((long) (secs * 1000));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    /**
     * A program resource whose tag matches name ignoring case is played from its Data; otherwise
     * name itself is handed to playSound.
     */
    public ProgramHelper play(String name)
    {
        ProgramResource r = getResourceByTag(name);
        if (r != null) {
            homegenie.playSound(r.Data);
        } else {
            homegenie.playSound(name);
        }
        return this;
    }

    public ProgramHelper run(String name)
    {
        homegenie.runProgram(name);
        return this;
    }

    public ModulesManager scheduledModules()
    {
        return scheduledModules("");
    }

    /**
     * Modules of a schedule whose event is not a ModuleReferenceList, or whose lookup throws, are
     * skipped silently. The returned ModulesManager wraps the combined list.
     */
    public ModulesManager scheduledModules(String filter)
    {
        // An empty filter matches every schedule. Modules shared by several schedules are added
        // once per schedule.
        ArrayList<String> argFilter = filter.trim().isEmpty() ? new ArrayList<String>() : Util.getArgumentList(filter);
        ArrayList<Module> moduleList = new ArrayList<Module>();
        // get all modules targeted by schedules with any of given tag list or all of schedule if no tags have been given
        ArrayList<EventSchedule> allSchedules = program.getSchedules();
        for (EventSchedule schedule : allSchedules) {
            if (argFilter.size() == 0 || argFilter.contains(schedule.getTag())) {
                try {
                    ModuleReferenceList mList = schedule.getEvent(ModuleReferenceList.class);
                    moduleList.addAll(mList.getModules());
                } catch (Exception e) {
                }
            }
        }
        return new ModulesManager(homegenie, moduleList);
    }

    /**
     * Entries are arrays [delay, address, command]. Delays are offsets from when script started,
     * not gaps between entries: with delays 5 and 8 the second entry waits about 3 more seconds,
     * and an entry whose offset has already passed runs at once. The cancelled-future check before
     * each entry lets a stopped program end between commands.
     */
    public void script(final Object[] scriptArray) throws InterruptedException
    {
        long startTime = System.currentTimeMillis();
        for (Object obj : scriptArray)
        {
            if (program.futureTask != null && program.futureTask.isCancelled()) {
                throw new InterruptedException("Program interrupted");
            }

            NativeArray command = (NativeArray)obj;

            double delay;
            // A string delay is split on colons: "12.5" is 12.5 s, "01:30" is 90 s and "1:00:05"
            // is 3605 s. A numeric delay is read as the Double that Rhino passes for JavaScript
            // numbers.
            if (command.get(0).getClass().equals(String.class)) {
                String[] time = ((String)command.get(0)).split(":");
                if (time.length == 1) {
                    // SS
                    delay = Double.parseDouble(time[0]);
                } else if (time.length == 2) {
                    // MM:SS
                    delay = (Integer.parseInt(time[0])*60) + Double.parseDouble(time[1]);
                } else {
                    // HH:MM:SS
                    delay = ((Integer.parseInt(time[0])*60*60) + (Integer.parseInt(time[1])*60) + Double.parseDouble(time[2]));
                }
            } else {
                // SS
                delay = (Double)command.get(0);
            }
            // Elapsed time is subtracted so the time spent sending earlier commands does not push
            // later ones back.
            double sleep = delay - ((System.currentTimeMillis() - startTime) / 1000.0);
            if (sleep > 0) {
                pause(sleep);
                // a Stop during the wait ends the pause early; the pending command is not sent
                if (Thread.interrupted()) {
                    throw new InterruptedException("Program interrupted");
                }
            }

            // command receiver(s)
            String address = ((String)command.get(1)).trim();
            // command string/option(s)
            String option = ((String)command.get(2)).trim();

            // special case for controlling programs: the recorder writes the blank module it is
            // notified with as "//"
            if (option.startsWith("Programs.Toggle") && address.replace("/", "").isEmpty()) {
                String[] mOptions = option.split("/");
                if (mOptions.length > 1) {
                    // get program ID and optional keepAlive
                    String programId = mOptions[1];
                    String keepAlive = "";
                    if (mOptions.length > 2) {
                        keepAlive = mOptions[2];
                    }
                    // find and run program
                    for (int p = 0; p < homegenie.getPrograms().size(); p++) {
                        ProgramScript program = homegenie.getPrograms().get(p);
                        if (program.getId().equals(programId)) {
                            homegenie.runProgram(program);
                            break;
                        }
                    }
                    Module module = null;
                    for (Module currentModule : homegenie.getActiveModules()) {
                        if (currentModule.Domain.equals("HomeAutomation.HomeGenie.Automation") && currentModule.Address.equals(programId)) {
                            if (currentModule.getConnector() != null && currentModule.getConnector().isEnabled()) {
                                module = new Module();
                                module.DeviceType = "Program";
                                homegenie.notifyControlRequest(module, option);
                                String url = String.format(
                                        "%s/Automation/%s/%s/%s",
                                        currentModule.Domain,
                                        "Programs.Toggle",
                                        Uri.encode(currentModule.Address),
                                        keepAlive
                                );
                                currentModule.getConnector().apiRequest(url, new RequestCallback()
                                {
                                    @Override
                                    public void onRequestSuccess(RequestResult result)
                                    {
                                    }

                                    @Override
                                    public void onRequestError(RequestResult result)
                                    {
                                    }
                                });
                                break;
                            }
                        }
                    }
                }

            } else {
                // send command to connector services
                if (!address.contains("/")) {
                    ServiceConnector sc = homegenie.getConnector(address);
                    if (sc != null && sc.isEnabled()) {
                        sc.apiRequest(option, new RequestCallback() {
                            @Override
                            public void onRequestSuccess(RequestResult result) {
                            }

                            @Override
                            public void onRequestError(RequestResult result) {
                            }
                        });
                    }
                }
                // send command to actuator(s)
                else {
                    // An address with a slash names a module. A missing module, or one without an
                    // enabled connector, stops the script with Resources.NotFoundException, and a
                    // failing control call is logged and rethrown, so later entries are not sent.
                    Module m = homegenie.findModule(address);
                    if (m != null && m.getConnector() != null && m.getConnector().isEnabled()) {
                        try {
                            m.control(option);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                    } else {
                        throw new Resources.NotFoundException("No module matching: '" + address + "' was found.");
                    }
                }
            }
        }
    }

    public ProgramHelper say(String message)
    {
        // QUEUE_ADD places the message after any speech already queued instead of cutting it off.
        homegenie.sayMessage(message, TextToSpeech.QUEUE_ADD);
        return this;
    }

    /**
     * Must be called before any component hook runs, since the listeners installed by option call
     * JavaScript with these values.
     */
    public void setContext(Context rhino, Scriptable scope)
    {
        this.rhino = rhino;
        this.scope = scope;
    }

    public ProgramHelper send(String address, String messageDomain, String messagePath, String messagePayload, String domain)
    {
        return this;
    }

    // internals

    public static String formatSeconds(double seconds)
    {
        // Formats as H:MM:SS.mmm from one hour up and MM:SS.mmm below, using Locale.US so the
        // decimal separator is always a dot. For example, 3725.5 gives "1:02:05.500" and 75.25
        // gives "01:15.250".
        String formatted;
        if (seconds >= 3600) {
            formatted = String.format(Locale.US, "%d:%02d:%06.3f",
                    (int) (seconds / 3600),
                    (int) ((seconds % 3600) / 60),
                    (seconds % 60)
            );
        } else {
            formatted = String.format(Locale.US, "%02d:%06.3f",
                    (int) (seconds / 60),
                    (seconds % 60)
            );
        }
        return formatted;
    }

    /**
     * Returns the first resource whose Tag equals tag ignoring case, with both lowered in the
     * default locale, or null when none matches.
     */
    private ProgramResource getResourceByTag(String tag)
    {
        for (ProgramResource res : program.getResources()) {
            if (res.Tag.toLowerCase().equals(tag.toLowerCase())) {
                return res;
            }
        }
        return null;
    }

}
