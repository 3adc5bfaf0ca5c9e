/*
 * A named string value with its time of last update and an in-memory history of earlier values.
 * The getters are marked JSGetter, which exposes them as properties to Rhino scripts. The history
 * is transient and is recreated empty on first access after deserialization.
 */
package com.lorbefen.homegenie.core.data;

import androidx.collection.CircularArray;

import com.lorbefen.homegenie.core.utility.Util;

import java.io.Serializable;
import java.util.Date;

import org.mozilla.javascript.annotations.JSGetter;

public class ModuleParameter implements Serializable
{
    public String Name = "";
    public String Value = "";
    public String Description = "";
    private transient CircularArray<ModuleParameter> history;
    public Date UpdateTime = null;
    static final long serialVersionUID = -7764101016191791675L;


    public ModuleParameter(String parameterName, String parameterValue)
    {
        Name = parameterName;
        Value = parameterValue;
    }

    /**
     * Copies everything except the history, so the copies stored in a history have none of their
     * own.
     */
    public ModuleParameter(ModuleParameter source)
    {
        Name = source.Name;
        Value = source.Value;
        Description = source.Description;
        UpdateTime = source.UpdateTime;
    }


    @JSGetter
    public String getDescription() {
        return Description;
    }

    @JSGetter
    public String getName() {
        return Name;
    }

    @JSGetter
    public String getValue() {
        return Value;
    }

    @JSGetter
    public CircularArray<ModuleParameter> getHistory()
    {
        if (history == null)
        {
            history = new CircularArray<>();
        }
        return history;
    }

    @JSGetter
    public long getIdleTime() {
        // Milliseconds since the last update; UpdateTime must be set first or this throws.
        return (new Date()).getTime() - UpdateTime.getTime();
    }

    @JSGetter
    public Date getUpdateTime() {
        return UpdateTime;
    }

    @JSGetter
    public double getDecimalValue()
    {
        double value = 0;
        try
        {
            // Any parse failure yields 0.
            value = Util.parseDouble(Value);
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * Case-insensitive check of whether this name appears in the list that Util.getArgumentList
     * builds from the argument.
     */
    public boolean is(String parameterNames)
    {
        return Util.getArgumentList(parameterNames.toLowerCase()).contains(Name.toLowerCase());
    }

}
