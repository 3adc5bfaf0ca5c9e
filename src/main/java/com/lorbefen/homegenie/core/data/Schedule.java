/*
 * A Jackson-mapped and Java-serializable data holder with no logic. Unknown JSON properties are
 * ignored, so extra fields from the server do not make parsing fail.
 */
package com.lorbefen.homegenie.core.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A schedule kept by the automation server: a cron expression with the script it runs on the
 * bound modules. Field names follow the server's JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule implements Serializable
{
    private static final long serialVersionUID = 2871650937245018634L;

    /**
     * Null for a schedule not yet named.
     */
    public String Name;
    public String Description = "";
    public String CronExpression = "";
    /**
     * JSON of the editor's form (ScheduleFormData.ScheduleItem), or "".
     */
    public String Data = "";
    public String Script = "";
    /**
     * Starts empty, so a new schedule has no bound modules.
     */
    public ArrayList<ModuleReference> BoundModules = new ArrayList<ModuleReference>();

}
