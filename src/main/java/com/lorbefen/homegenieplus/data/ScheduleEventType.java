/*
 * Numeric codes for the kinds of schedule event.
 */
package com.lorbefen.homegenieplus.data;

public class ScheduleEventType
{
    public static short Standard = 0x01;
    public static short Range = 0x02;
    public static short Cron = 0x03;
}
