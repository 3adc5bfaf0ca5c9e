/*
 * Holds a JavaScript program as serializable data: its text, last error, schedules, resources,
 * settings and the options its config object declares. config() runs the script through
 * JavascriptEngine with the program id as context, and the declared options end up in components.
 * Each ProgramComponent keeps its configuration and listener only in transient fields, so after
 * loading they are empty until config() runs again. isEnabled reads the ENABLED entry of settings,
 * and getModule finds the program's module on the local connector by the same id.
 */
package com.lorbefen.homegenie.core.data;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.LocalServiceConnector;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;
import com.lorbefen.homegenie.core.scripting.JavascriptEngine;
import com.lorbefen.homegenie.core.utility.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * A JavaScript program run on this device. It is stored with Java serialization (programs file,
 * backups and the default programs asset), so the serialVersionUID must not change.
 */
public class ProgramScript implements Serializable
{
    private static final long serialVersionUID = 4127719032648215187L;

    /**
     * Program setting that enables the program's schedules and toggle requests.
     */
    private static final String SETTINGS_ENABLED = "ENABLED";

    /**
     * The id is the module address and the "program" context value, so it must stay fixed for the
     * program's whole life.
     */
    private String id;
    /**
     * These three start as "" so readers need no null check; only setProgramError keeps its field
     * from ever becoming null, while the name and text setters accept null.
     */
    private String programName = "";
    private String programText = "";
    private String programError = "";
    private ArrayList<EventSchedule> schedules = new ArrayList<EventSchedule>();
    private ArrayList<ProgramResource> resources = new ArrayList<ProgramResource>();
    private HashMap<String, ProgramComponent> components = new HashMap<String, ProgramComponent>();
    private SerializableSettings settings = new SerializableSettings();

    /**
     * Run state is not stored, so a program saved while running loads as idle.
     */
    public transient boolean isRunning;
    /**
     * Transient like isRunning, so it is null after loading.
     */
    public transient Future<?> futureTask;

    public ProgramScript()
    {
        // Java deserialization does not run this constructor, so a loaded program keeps its stored
        // id and only new instances get a fresh one.
        id = Util.shortUUID();
    }

    public ProgramScript(String programName)
    {
        // this() runs first, so the id is assigned before the name is set.
        this();
        this.programName = programName;
    }

    public String getId()
    {
        return id;
    }

    public String getProgramName()
    {
        return programName;
    }

    public void setProgramName(String programName)
    {
        this.programName = programName;
    }

    public String getProgramText()
    {
        return programText;
    }

    public void setProgramText(String programText)
    {
        this.programText = programText;
    }

    public String getProgramError()
    {
        return programError;
    }

    /**
     * A null error (an exception without a message) keeps the current text, which stays non-null.
     */
    public void setProgramError(String programError)
    {
        if (programError != null) this.programError = programError;
    }

    public void resetProgramError()
    {
        programError = "";
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes act directly on the program
     * and are saved with it.
     */
    public ArrayList<EventSchedule> getSchedules()
    {
        return schedules;
    }

    public ArrayList<ProgramResource> getResources()
    {
        return resources;
    }

    /**
     * Keyed by component tag; filled by the script's options when config() runs.
     */
    public HashMap<String, ProgramComponent> getComponents()
    {
        return components;
    }

    public SerializableSettings getSettings()
    {
        return settings;
    }

    /**
     * A program is disabled until its ENABLED setting is set to true.
     */
    public boolean isEnabled()
    {
        // Only a Boolean counts: if the setting holds the string "true", getBool returns the
        // default and the program stays disabled.
        return settings.getBool(SETTINGS_ENABLED, false);
    }

    /**
     * The program's virtual module on the local connector (domain HomeAutomation.HomeGenie, address
     * = id). The program must already be in the manager's list, or null is returned.
     */
    public Module getModule()
    {
        return HomeGenieManager.getInstance().getLocalServiceConnector().getModule(LocalServiceConnector.SERVICE_AUTOMATION_DOMAIN, id);
    }

    /**
     * Reads the script's "config = {...}" object and registers each entry of its options as a
     * component of this program. The program is passed as the "program" context entry, so it must
     * already be in the manager's program list. A script error is kept as the program error.
     */
    public void config()
    {
        // The script receives the id, not this object, so the engine has to look the program up by
        // id; that is why the program must be listed first.
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("program", id);
        try
        {
            // The context map is passed as the only element of the argument array.
            new JavascriptEngine().applyProgramConfig(programText, new Object[]{ context });
        }
        catch (Exception e)
        {
            // getLocalizedMessage can be null, and setProgramError ignores null, so the previous
            // error text is kept; the error is never cleared here, so callers use
            // resetProgramError first if they want a clean result.
            setProgramError(e.getLocalizedMessage());
        }
    }


    public enum ProgramComponentType
    {
        Slider,
        Text
    }

    /**
     * Called by the option's view when its value is changed or displayed; both hand the value to
     * the script's "change" and "display" functions.
     */
    public interface ChangeListener
    {
        Object change(String name, Object value);
        Object display(String name, Object value);
    }

    /**
     * A program option (e.g. a slider) shown on the modules the program works with. Its
     * configuration and listener hold script objects, so they are not stored: config() sets them
     * again after loading.
     */
    public static class ProgramComponent implements Serializable
    {
        private static final long serialVersionUID = -2916035472289105734L;

        /**
         * Configuration key naming the device type the option applies to, with the same matching
         * as a schedule's module type ("Light" also takes Dimmer and Color). Absent means any type.
         */
        private static final String SETTINGS_MODULE_TYPE = "moduleType";

        /**
         * tag is also this option's key in the components map and the name passed to the listener.
         */
        public String tag;
        public ProgramComponentType type;
        /**
         * After loading, both fields are null: getConfiguration then supplies an empty
         * configuration, change does nothing and display returns null.
         */
        private transient ComponentConfiguration configuration;
        private transient ChangeListener changeListener;

        public ComponentConfiguration getConfiguration()
        {
            // Created lazily, so the result is never null even after deserialization.
            if (configuration == null) configuration = new ComponentConfiguration();
            return configuration;
        }

        public void setChangeListener(ChangeListener listener)
        {
            changeListener = listener;
        }

        /**
         * Hands a value the user changed to the script's "change" function, if it has one.
         */
        public void change(Object value)
        {
            // The listener's return value is discarded.
            if (changeListener != null) changeListener.change(tag, value);
        }

        /**
         * The script's "display" text for the value, or null when it has no such function or it
         * returns nothing.
         */
        public String display(Object value)
        {
            Object text = changeListener != null ? changeListener.display(tag, value) : null;
            // A script function that returns nothing gives Rhino's Undefined, which is treated
            // like null here; any other value is turned into text with String.valueOf.
            return text == null || text instanceof org.mozilla.javascript.Undefined ? null : String.valueOf(text);
        }

        /**
         * True when the option takes its value from the given module's
         * "Program.<id>.Options.<tag>" parameter. Never true for a null module.
         */
        public boolean canBindModule(Module module)
        {
            if (module == null) return false;
            // With no moduleType entry the filter's ModuleType is left as it is, so the decision
            // rests entirely on canHandleModule's default.
            Object moduleType = getConfiguration().get(SETTINGS_MODULE_TYPE);
            ModuleReferenceList filter = new ModuleReferenceList();
            // toString lets the script give the type as any value, not only a string.
            if (moduleType != null) filter.ModuleType = moduleType.toString();
            return filter.canHandleModule(module);
        }
    }

    /**
     * The settings object given to the option in the script, e.g. { min: 0, max: 100, default: 50 }.
     */
    public static class ComponentConfiguration
    {
        /**
         * Public and mutable; get returns null for a missing key.
         */
        public Map<String, Serializable> settings = new HashMap<String, Serializable>();

        public Object get(String key)
        {
            return settings.get(key);
        }
    }

}
