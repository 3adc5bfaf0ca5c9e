/*
 * Exposes the manager to JavaScript as the ScriptingHost class, with a modules manager and a
 * program helper readable as script properties. setProgram points the helper at a named program.
 * The constructor starts with a helper for no program, and setProgram replaces it, so a helper
 * obtained before the call still refers to the old program.
 */
package com.lorbefen.homegenie.core.scripting;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scripting.api.ModulesManager;
import com.lorbefen.homegenie.core.scripting.api.ProgramHelper;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class ScriptingHost extends ScriptableObject
{

    private static final long serialVersionUID = -5660924143555635607L;

    private HomeGenieManager homegenie;
    private ProgramHelper programHelper;

    public ScriptingHost()
    {
        homegenie = HomeGenieManager.getInstance();
        programHelper = new ProgramHelper(homegenie, null);
    }

    @Override
    public String getClassName()
    {
        return "ScriptingHost";
    }

    @JSGetter
    public ModulesManager getModules()
    {
        // A new ModulesManager is built on every read.
        return new ModulesManager(homegenie);
    }

    @JSGetter
    public ProgramHelper getProgram()
    {
        return programHelper;
    }

    @JSFunction
    public void setProgram(String program)
    {
        ProgramScript programScript = homegenie.getProgram(program);
        programHelper = new ProgramHelper(homegenie, programScript);
    }

	@Override
	public void finalize() {
	}

}
