/*
 * Occurrence codes for schedule fields. The same number is reused across the minute, hour, day and
 * month fields, so 0x01 means Every and 0x02 means EveryNth or Selected, depending on the field. A
 * code only makes sense together with the field it belongs to.
 */
package com.lorbefen.homegenieplus.data;

public class ScheduleOccurrenceType
{
    public static short EveryDay = 0x01;
    public static short EveryHour = 0x01;
    public static short EveryMinute = 0x01;
    public static short EveryMonth = 0x01;

    public static short EveryNthHour = 0x02;
    public static short EveryNthMinute = 0x02;
    public static short SelectedDays = 0x02;
    public static short SelectedMonths = 0x02;

    public static short SelectedHours = 0x03;
    public static short SelectedMinutes = 0x03;
    public static short SelectedDaysOfWeek = 0x03;
}
