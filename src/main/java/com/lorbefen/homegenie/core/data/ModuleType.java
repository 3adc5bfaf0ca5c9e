/*
 * String constants for device types, compared against Module.DeviceType. Most match DeviceTypes
 * names. Program.Hidden, MediaTransmitter and MediaReceiver have no enum counterpart, and the
 * enum's Generic, Temperature and Fan have no constant here.
 */
package com.lorbefen.homegenie.core.data;

public class ModuleType
{

    public static final String Dimmer =     "Dimmer";
    public static final String Color =      "Color";
    public static final String Light =      "Light";
    public static final String Switch =     "Switch";
    public static final String DoorWindow = "DoorWindow";
    public static final String Sensor =     "Sensor";
    public static final String Shutter =     "Shutter";
    public static final String Thermostat =     "Thermostat";
    public static final String Siren =     "Siren";
    public static final String DoorLock =     "DoorLock";
    public static final String Program =     "Program";
    /**
     * isRunnableProgram uses this value to exclude hidden programs.
     */
    public static final String Program_Hidden =     "Program.Hidden";
    public static final String MediaTransmitter =   "MediaTransmitter";
    public static final String MediaReceiver =      "MediaReceiver";

}
