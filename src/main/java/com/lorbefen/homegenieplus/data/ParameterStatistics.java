/*
 * Statistics for one parameter, read from JSON through Gson's field names: a history list, its
 * limit, and the current, last, last off and last on samples.
 */
package com.lorbefen.homegenieplus.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ParameterStatistics
{
    @SerializedName("History")
    public ArrayList<StatValue> history;
    @SerializedName("HistoryLimit")
    public int historyLimit;
    @SerializedName("Current")
    public StatValue current;
    @SerializedName("Last")
    public StatValue last;
    @SerializedName("LastOff")
    public StatValue lastOff;
    @SerializedName("LastOn")
    public StatValue lastOn;

    /**
     * Gson uses this no-arg constructor, so any key missing from the JSON keeps these empty
     * defaults instead of null.
     */
    public ParameterStatistics()
    {
        history = new ArrayList<>();
        current = new StatValue();
        last = new StatValue();
        lastOff = new StatValue();
        lastOn = new StatValue();
    }
}
