/*
 * Holds one statistics sample read by Gson (a timestamp string, a Unix timestamp and a value) and
 * derives display strings from it. getTimestamp parses the string through Util, and every
 * formatter reads the date from it. Each getter builds its text on the first call and stores it in
 * a private field, so later calls return the same text.
 */
package com.lorbefen.homegenieplus.data;

import com.lorbefen.homegenieplus.utility.Util;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StatValue
{
    @SerializedName("Timestamp")
    public String timestamp;

    @SerializedName("UnixTimestamp")
    public double unixTimestamp;

    @SerializedName("Value")
    public double value;

    /**
     * Lazy caches that Gson does not fill; null means the value has not been computed yet.
     */
    private String day;
    private String hour;
    private String dayHour;
    private String shortTime;
    private String time;
    private String prettyDate;
    private Date date;

    /**
     * The parsed Date is cached; if Util returns null, the next call parses the string again.
     */
    public Date getTimestamp() {
        if (date == null) {
            date = Util.getTimestampDate(this.timestamp);
        }
        return date;
    }

    public String getDayHour() {
        if (dayHour == null) {
            // For a sample at 3:15 PM on the 7th, this gives "7/3 PM". The fallback is assigned
            // before the try, so a failed format, such as on a null date, leaves "0/0AM".
            DateFormat format = new SimpleDateFormat("d/h a", Locale.US);
            dayHour = "0/0AM";
            try {
                dayHour = format.format(getTimestamp());
            } catch (Exception e) { }
        }
        return dayHour;
    }

    public String getShortTime() {
        if (shortTime == null) {
            // No Locale is given here, so the default locale's digits apply, unlike the US-fixed
            // formats.
            DateFormat format = new SimpleDateFormat("HH:mm");
            shortTime = "00:00";
            try {
                shortTime = format.format(getTimestamp());
            } catch (Exception e) { }
        }
        return shortTime;
    }

    public String getHour() {
        if (hour == null) {
            DateFormat format = new SimpleDateFormat("h a", Locale.US);
            hour = "0AM";
            try {
                hour = format.format(getTimestamp());
            } catch (Exception e) { }
        }
        return hour;
    }

    public String getDay() {
        if (day == null) {
            DateFormat format = new SimpleDateFormat("d", Locale.US);
            day = "0";
            try {
                day = format.format(getTimestamp());
            } catch (Exception e) { }
        }
        return day;
    }

    public String getTime() {
        if (time == null) {
            DateFormat format = new SimpleDateFormat("HH:mm:ss");
            time = "00:00:00";
            try {
                time = format.format(getTimestamp());
            } catch (Exception e) { }
        }
        return time;
    }

    public String getPrettyDate() {
        if (prettyDate == null) {
            // The elapsed text is computed once, so it shows the time of the first call and not
            // the time of later calls.
            prettyDate = Util.getElapsedTime(getTimestamp());
        }
        return prettyDate;
    }
}
