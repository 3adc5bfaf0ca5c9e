/*
 * Groups a program script with its event schedules and components.
 */
package com.lorbefen.homegenieplus.data;

import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;

import java.util.ArrayList;

public class ModuleProgram
{
    public ProgramScript program;
    public ArrayList<EventSchedule> schedules;
    public ArrayList<ProgramScript.ProgramComponent> components;

    /**
     * Both lists start empty so callers can add to them without checking for null.
     */
    public ModuleProgram()
    {
        schedules = new ArrayList<>();
        components = new ArrayList<>();
    }
}
