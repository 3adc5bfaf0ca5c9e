/*
 * Wraps one module as a one-element selection, so every filter and command inherited from
 * ModulesManager acts on that module alone, while instance() hands back the Module itself.
 */
package com.lorbefen.homegenie.core.scripting.api;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;

import java.util.ArrayList;

/**
 * A selection of exactly one module: the "module" a program runs for. Commands such as module.on()
 * go to that module only.
 */
public class ModuleHelper extends ModulesManager
{
    private final Module module;

    public ModuleHelper(HomeGenieManager homegenie, Module module)
    {
        super(homegenie, new ArrayList<Module>());
        this.modules.add(module);
        this.module = module;
    }

    public Module instance()
    {
        return module;
    }

}
