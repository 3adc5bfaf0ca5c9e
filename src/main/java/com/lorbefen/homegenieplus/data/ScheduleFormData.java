/*
 * Plain data model for a schedule form, mapped to and from JSON with Jackson. A ScheduleItem holds
 * time ranges, occurrence rules for minutes, hours, days and months, and an Action whose Template
 * has three ScriptTemplate slots. Classes marked with JsonIgnoreProperties skip unknown JSON
 * properties instead of failing.
 */
package com.lorbefen.homegenieplus.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;

public class ScheduleFormData
{
    /**
     * Every field has a default, so JSON that sets only some fields still yields a full item.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public
    static class ScheduleItem {
        /**
         * The default 0x01 matches ScheduleEventType.Standard.
         */
        public int itemType = 0x01;
        public ArrayList<Time> time = new ArrayList<>();

        /**
         * Each occurrence type defaults to 0x01, which ScheduleOccurrenceType uses for the Every
         * variants. The steps default to 30 minutes and 12 hours.
         */
        public int occur_min_type = 0x01;
        public int occur_min_step = 0x1E;
        public ArrayList<String> occur_min_sel = new ArrayList<>();

        public int occur_hour_type = 0x01;
        public int occur_hour_step = 0x0C;
        public ArrayList<String> occur_hour_sel = new ArrayList<>();

        public int occur_dayom_type = 0x01;
        public ArrayList<String> occur_dayom_sel = new ArrayList<>(); // DayOfMonth

        public ArrayList<String> occur_dayow_sel = new ArrayList<>(); // DayOfWeek

        public int occur_month_type = 0x01;
        public ArrayList<String> occur_month_sel = new ArrayList<>();
        public Action action = new Action();

        public String from = "";
        public String to = "";
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public
    static class Time {
        public String start;
        public String end;

        public Time() { }

        /**
         * A single time makes a zero-length range whose end equals its start.
         */
        public Time(String start) {
            this.start = start;
            this.end = start;
        }

        public Time(String start, String end) {
            this.start = start;
            this.end = end;
        }
    }
    public static class ScriptTemplateOption {
        public int index;
        public String id;
        public String label;
        public String value;
        public String transform;

        /**
         * Returns the label, so anything that renders the option through toString shows its label.
         */
        @Override
        public String toString() {
            return label;
        }
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public
    static class ScriptTemplate {
        public boolean enabled;
        public String id;
        public JsonNode config;
        /**
         * WRITE_ONLY lets Jackson read the script from JSON but leaves it out when the object is
         * serialized.
         */
        @JsonProperty(value = "script", access = JsonProperty.Access.WRITE_ONLY)
        public String script;
        /**
         * Kept only in memory, because Jackson neither reads nor writes it.
         */
        @JsonIgnore
        public HashMap<String, ScriptTemplateOption> scheduleConfig = new HashMap<>();
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public
    static
    class Template {
        /**
         * All three slots are created up front, so code can set their fields without null checks.
         */
        public ScriptTemplate forEach = new ScriptTemplate();
        public ScriptTemplate forStart = new ScriptTemplate();
        public ScriptTemplate forEnd = new ScriptTemplate();
    }
    @JsonIgnoreProperties(ignoreUnknown = true)
    public
    static class Action {
        /**
         * The template stays null until it is assigned or read from JSON, even though the type
         * defaults to "template".
         */
        public String type = "template";
        public Template template;
    }
}
