/*
 * Parsed from the group list; each Modules entry is then swapped for the shared object from the
 * module list.
 */
package com.lorbefen.homegenie.client.data;

import java.util.ArrayList;

/**
 * Modules are the server's module instances the group refers to. An entry is null when the
 * referred module is not in the server's module list.
 */
public class Group
{
    public String   Name;
    public String   Wallpaper;
    public ArrayList<Module> Modules = new ArrayList<>();
}
