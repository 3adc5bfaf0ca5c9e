/*
 * A serializable, named group of modules with a wallpaper and its own settings. A group counts as
 * enabled unless its settings store false under SETTINGS_ENABLED.
 */
package com.lorbefen.homegenie.core.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Group implements Serializable
{
    static final long serialVersionUID = -2706324353087879435L;

    public static final String ENABLED = "SETTINGS_ENABLED";

    public static final String FIXED_RIGHT_PANEL = "FIXED_RIGHT_PANEL";

    public String Name = "";
    public ArrayList<Module> Modules = new ArrayList<Module>();
    public String Wallpaper = "";
    private SerializableSettings settings;

    public SerializableSettings getSettings()
    {
        // Created on first use, so instances whose settings field is null still return an object.
        if (this.settings == null) this.settings = new SerializableSettings();
        return this.settings;
    }

    public boolean isEnabled()
    {
        // A group whose settings lack the key counts as enabled.
        return getSettings().getBool(Group.ENABLED, true);
    }
}
