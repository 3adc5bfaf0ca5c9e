/*
 * Holds a list of modules and narrows it step by step: each filter walks the current list, copies
 * the matches into a fresh list and wraps it in a new manager sharing the same HomeGenieManager,
 * so the selection it started from is left untouched. Command methods walk the list in order and
 * return the same manager, so further calls can follow on the same modules. get() turns the first
 * match into a ModuleHelper.
 */
package com.lorbefen.homegenie.core.scripting.api;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.CommonApi;
import com.lorbefen.homegenie.core.data.Group;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.utility.Util;

import java.util.ArrayList;

/**
 * Script-facing selection of modules ($$.modules). The filter methods return a new, narrower
 * selection, so a script can chain them, e.g. $$.modules.inGroup('Kitchen').ofDeviceType('Light').on().
 * Name lists are comma separated and compared ignoring case.
 */
public class ModulesManager
{
    protected HomeGenieManager homegenie;
    /**
     * Filters never modify this list, but the two-argument constructor keeps the list it is given
     * rather than a copy, so whoever passed it in still shares it.
     */
    protected ArrayList<Module> modules;

    /**
     * Selects every module whose connector is enabled.
     */
    public ModulesManager(HomeGenieManager homegenie)
    {
        this(homegenie, homegenie.getActiveModules());
    }

    public ModulesManager(HomeGenieManager homegenie, ArrayList<Module> modules)
    {
        this.homegenie = homegenie;
        this.modules = modules;
    }

    public ModulesManager withName(String names)
    {
        // Matching is exact after trimming and lowercasing both sides: "Lamp, porch" selects
        // modules named "lamp" or " Porch " but not "Porch Light". A module with no name never
        // matches.
        ArrayList<String> nameList = getLowerCaseList(names);
        ArrayList<Module> selection = new ArrayList<Module>();
        for (Module m : modules) {
            if (m.Name != null && nameList.contains(m.Name.trim().toLowerCase())) {
                selection.add(m);
            }
        }
        return new ModulesManager(homegenie, selection);
    }

    public ModulesManager ofDeviceType(String types)
    {
        ArrayList<String> typeList = getLowerCaseList(types);
        ArrayList<Module> selection = new ArrayList<Module>();
        for (Module m : modules) {
            // DeviceType is lowercased but not trimmed, unlike names, so a stored type with
            // surrounding spaces never matches.
            if (m.DeviceType != null && typeList.contains(m.DeviceType.toLowerCase())) {
                selection.add(m);
            }
        }
        return new ModulesManager(homegenie, selection);
    }

    /**
     * Domains match on whole trailing segments, as in HomeGenieManager.findModule: "zwave" selects
     * "HomeAutomation.ZWave".
     */
    public ModulesManager inDomain(String domains)
    {
        ArrayList<String> domainList = getLowerCaseList(domains);
        ArrayList<Module> selection = new ArrayList<Module>();
        for (Module m : modules) {
            // The leading dot makes a bare name match whole trailing segments only: "zwave"
            // becomes ".zwave", which ends ".homeautomation.zwave" but not
            // ".homeautomation.myzwave". A name that already contains a dot is used as given, so
            // "automation.zwave" also matches that tail.
            String moduleDomain = "." + m.Domain.toLowerCase();
            for (String domain : domainList) {
                if (moduleDomain.endsWith(domain.contains(".") ? domain : "." + domain)) {
                    selection.add(m);
                    // Stops at the first matching name, so a module is added once even when
                    // several names fit, and the selection keeps the original module order.
                    break;
                }
            }
        }
        return new ModulesManager(homegenie, selection);
    }

    /**
     * Group members are matched by provider, domain and address.
     */
    public ModulesManager inGroup(String groups)
    {
        ArrayList<String> groupList = getLowerCaseList(groups);
        ArrayList<Module> selection = new ArrayList<Module>();
        for (Module m : modules) {
            // Every group is checked for every module; the break keeps a module that sits in
            // several of the listed groups from being added twice.
            for (Group g : homegenie.getGroups()) {
                if (groupList.contains(g.Name.trim().toLowerCase()) && isInGroup(g, m)) {
                    selection.add(m);
                    break;
                }
            }
        }
        return new ModulesManager(homegenie, selection);
    }

    /**
     * Sends the command (e.g. "Control.Level/50") to every selected module whose connector is
     * enabled, one after another, waiting for each request. A stopped program sends nothing.
     */
    public ModulesManager command(String command) throws InterruptedException
    {
        for (Module m : modules) {
            // Checked before each module, so a stop partway through leaves the earlier modules
            // already commanded. Thread.interrupted also clears the flag, which is why the stop is
            // passed on as an exception.
            if (Thread.interrupted()) {
                throw new InterruptedException("Program interrupted");
            }
            // Modules with no connector, or a disabled one, are skipped without any error.
            if (m.getConnector() != null && m.getConnector().isEnabled()) {
                m.control(command);
            }
        }
        // The same manager, not a copy, so a script can chain another command on the same modules.
        return this;
    }

    public ModulesManager on() throws InterruptedException
    {
        return command(CommonApi.Control_On);
    }

    public ModulesManager off() throws InterruptedException
    {
        return command(CommonApi.Control_Off);
    }

    public ModulesManager toggle() throws InterruptedException
    {
        return command(CommonApi.Control_Toggle);
    }

    /**
     * Level in percent, rounded: level(40) sends "Control.Level/40".
     */
    public ModulesManager level(double level) throws InterruptedException
    {
        // Math.round rounds halves up: level(49.5) sends "/50" and level(-0.4) sends "/0".
        return command(CommonApi.Control_Level + "/" + Math.round(level));
    }

    /**
     * The first selected module, or null when the selection is empty.
     */
    public ModuleHelper get()
    {
        // Only the first module in list order is wrapped; the rest of the selection is dropped.
        return modules.isEmpty() ? null : new ModuleHelper(homegenie, modules.get(0));
    }

    // internals

    private static ArrayList<String> getLowerCaseList(String list)
    {
        ArrayList<String> result = new ArrayList<String>();
        // Whitespace around each item is removed, so "Kitchen , Hall" gives "kitchen" and "hall".
        for (String item : Util.getArgumentList(list)) {
            result.add(item.trim().toLowerCase());
        }
        return result;
    }

    private static boolean isInGroup(Group group, Module module)
    {
        // Comparison here is exact and case-sensitive, unlike the name filters, and the module
        // name plays no part.
        for (Module gm : group.Modules) {
            if (gm.getProviderId().equals(module.getProviderId())
                    && gm.Domain.equals(module.Domain)
                    && gm.Address.equals(module.Address)) {
                return true;
            }
        }
        return false;
    }

}
