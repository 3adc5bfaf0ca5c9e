/*
 * String constants naming module event types in a dotted hierarchy under "Event". They cover
 * switch on/off, dimmer level, door/window open and close, and triggered sensors, plus catch-all
 * Any and Other values.
 */
package com.lorbefen.homegenie.core.scheduler;

public class ModuleEventType
{

	// Event.Switch
	// Event.Sensor.DoorWindow
	// Event.Dimmer
    public static final String EVENT_TYPE_ANY = "Event.Any";

    public static final String EVENT_TYPE_DIMMER_LEVEL = "Event.Dimmer.Level";

    public static final String EVENT_TYPE_SENSOR_DOORWINDOW_OPEN = "Event.Sensor.DoorWindow.Open";
    public static final String EVENT_TYPE_SENSOR_DOORWINDOW_CLOSE = "Event.Sensor.DoorWindow.Close";

    public static final String EVENT_TYPE_SENSOR_TRIGGERED = "Event.Sensor.Triggered";


    public static final String EVENT_TYPE_SWITCH_ON = "Event.Switch.On";
    public static final String EVENT_TYPE_SWITCH_OFF = "Event.Switch.Off";

    public static final String EVENT_TYPE_OTHER = "Event.Other";

}
