/*
 * Represents a device identified by domain and address, with its state held as a list of named
 * ModuleParameter values. Module is Observable, and setParameter is the path that updates a value,
 * records the previous one in history and notifies observers with the changed parameter. Commands
 * and icons go through a ServiceConnector. The connector is transient, so it must be set again
 * after deserialization or control and getIconUri do nothing. Static helpers turn string values
 * into display text.
 */
package com.lorbefen.homegenie.core.data;

import android.content.Context;
import android.net.Uri;

import androidx.collection.CircularArray;

import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.utility.Util;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public class Module extends Observable implements Serializable
{
    public String Domain = "";
    public String Address = "";
    public String Name = "New module";
    public String Description = "";
    public String DeviceType = DeviceTypes.Generic.toString();
    public ArrayList<ModuleParameter> Properties = new ArrayList<ModuleParameter>();
    /**
     * Transient, so it is not written during serialization.
     */
    public transient String tag;
    static final long serialVersionUID = -4283083644322881041L;
    /**
     * The largest number of earlier values kept per parameter by setParameter.
     */
    private static final int MODULE_PARAMETER_HISTORY_MAX = 1000;
    /**
     * Serialized, unlike the connector, and copied into ModuleReference.ServiceId.
     */
    private String providerId = "";
    private transient ServiceConnector connector;
    public void setConnector(ServiceConnector connector)
    {
        this.connector = connector;
    }
    public ServiceConnector getConnector()
    {
        return this.connector;
    }

    public void setProviderId(String providerId)
    {
        this.providerId = providerId;
    }

    /**
     * Accepts a comma as the decimal separator, so "3,5" gives 3.5. Null or unparsable input gives
     * 0, because every exception is swallowed.
     */
    public static double getDoubleValue(String val)
    {
        double value = 0;
        try
        {
            value = Double.parseDouble(val.replace(",", "."));
        }
        catch (Exception e)
        {
        }
        return value;
    }

    /**
     * A value of exactly 1 shows ON (OPEN for shutters), and a value of 0 or below shows OFF
     * (CLOSED). Values in between are percentages, so "0.456" becomes round(45.6) = 46, giving
     * "46%". Null or empty input gives "".
     */
    public static String getDisplayLevel(Module mod, String val)
    {
        double dblValue;
        String dispLevel = "";
        if (val != null && !val.isEmpty())
        {
            dblValue = getDoubleValue(val);
            if (dblValue == 1)
            {
                dispLevel =
                        mod != null && mod.DeviceType.equals(DeviceTypes.Shutter.toString()) ?
                                "OPEN" :
                                "ON";
            }
            else if (dblValue > 0)
            {
                // Values above 1 also land here, so 2 shows as "200%".
                dispLevel = Math.round(dblValue * 100) + "%";
            }
            else
            {
                dispLevel =
                        mod != null && mod.DeviceType.equals(DeviceTypes.Shutter.toString()) ?
                                "CLOSED" :
                                "OFF";
            }
        }
        return dispLevel;
    }
    public static String getFormattedNumber(String val)
    {
        // DecimalFormat uses the default locale for grouping and separators and rounds to two
        // places, so "1234.567" gives "1,234.57" in an English locale.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        String formatted = "";
        if (val!=null && !val.isEmpty())
        {
            try
            {
                formatted = df.format(getDoubleValue(val));
            }
            catch (Exception e)
            {
            }
        }
        return formatted;
    }

    /**
     * True when there is no Widget.DisplayModule parameter and the type is Program. It is also
     * true when the display module is "homegenie/generic/program" and the type is not
     * Program.Hidden.
     */
    public static boolean isRunnableProgram(Module module)
    {
        final ModuleParameter displayModule = module.getParameter(ParameterType.Widget_DisplayModule);
        String moduleType = module.DeviceType;
        String programType = (displayModule != null ? displayModule.Value : "");

        return(
                (programType.isEmpty() && (moduleType != null && moduleType.equals(ModuleType.Program))) ||
                        (programType.equals("homegenie/generic/program") && (moduleType == null || !moduleType.equals(ModuleType.Program_Hidden)))
        );
    }

    public String getDisplayAddress()
    {
        String moduleDomain = Domain;
        // Keeps only the part after the last dot, so "a.b.c" becomes "c". A domain whose only dot
        // is its first character is kept whole, because indexOf returns 0.
        String tmpDomain = (moduleDomain.indexOf('.') > 0 ? moduleDomain.substring(moduleDomain.lastIndexOf('.') + 1) : moduleDomain);
        return tmpDomain + " " + Address + " " + DeviceType;
    }

    public String getDisplayName()
    {
        return (Util.isNullOrWhiteSpace(Name) ? getDisplayAddress() : Name);
    }

    /**
     * Blocking call that returns null when no connector is set.
     */
    public RequestResult control(String payload) throws InterruptedException
    {
        if (connector != null)
        {
            return connector.control(this, payload);
        }
        return null;
    }

    /**
     * Asynchronous form; without a connector the callback is never invoked.
     */
    public void control(String payload, RequestCallback cb)
    {
        if (connector != null)
        {
            connector.control(this, payload, cb);
        }
    }

    public Uri getIconUri(Context ctx) {
        return ((getConnector() != null) ? getConnector().getModuleIcon(ctx, this) : null);
    }

    /**
     * Linear scan for the first exact, case-sensitive name match; returns null if there is none.
     */
    public ModuleParameter getParameter(String parameterName)
    {
        ModuleParameter ret = null;
        for (ModuleParameter parameter : Properties)
        {
            if (parameter.Name.equals(parameterName))
            {
                ret = parameter;
                break;
            }
        }
        return ret;
    }

    public String getProviderId() {
        return providerId;
    }


    public ModuleParameter setParameter(String parameter, String value)
    {
        return setParameter(parameter, value, new Date());
    }

    public ModuleParameter setParameter(String parameterName, String value, Date time)
    {
        ModuleParameter moduleParameter = getParameter(parameterName);
        if (moduleParameter != null)
        {
            // A copy of the current state goes to the front of the history, so entries run newest
            // first. Past 1000 entries the oldest is dropped. A new parameter starts with an empty
            // history.
            ModuleParameter shadow = new ModuleParameter(moduleParameter);
            CircularArray<ModuleParameter> history = moduleParameter.getHistory();
            history.addFirst(shadow);
            if (history.size() > MODULE_PARAMETER_HISTORY_MAX) history.popLast();
            moduleParameter.Value = value;
        }
        else
        {
            moduleParameter = new ModuleParameter(parameterName, value);
            this.Properties.add(moduleParameter);
        }
        // Set on both paths, so new parameters also get a timestamp.
        moduleParameter.UpdateTime = time;

        // notifyObservers does nothing unless setChanged was called first. Observers receive the
        // updated parameter as the argument.
        setChanged();
        notifyObservers(moduleParameter);

        return moduleParameter;
    }


    /**
     * Compared by name against the DeviceType string, for example DeviceTypes.Shutter.toString()
     * in getDisplayLevel.
     */
    public enum DeviceTypes implements Serializable
    {
        Generic,
        Sensor,
        Dimmer,
        Light,
        Color,
        Switch,
        Temperature,
        DoorWindow,
        Program,
        Thermostat,
        Fan,
        Shutter,
        Siren,
        DoorLock
    }


}
