/*
 * Integer codes for the kinds of module view, with zero meaning NotSupported; the codes are spaced
 * apart rather than consecutive.
 */
package com.lorbefen.homegenieplus.data;

public class ModuleViewHolderType
{
    public final static int NotSupported = 0x00;
    public final static int Switch = 0x0A;

    public final static int Light = 0x14;
    public final static int Dimmer = 0x1E;
    public final static int Shutter = 0x23;

    public final static int Thermostat = 0x32;

    public final static int Sensor = 0x28;

    public final static int EnergyMonitor = 0x46;

    public final static int ColorLight = 0x3C;

    public final static int Weather = 0x4B;

    public final static int Wunderground = 0x50;

    public final static int SecuritySystem = 0x5A;

    public final static int CameraInput = 0x64;

    public final static int MediaServer = 0x6E;

    public final static int MediaPlayer = 0x78;

    /**
     * At 0x400 this code is above every other code here, so a separator entry cannot collide with
     * a module kind.
     */
    public final static int ModuleSeparator = 0x400;
}
