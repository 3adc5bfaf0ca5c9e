/*
 * Converts HomeGenie server data into what the app shows: it parses API responses with Gson,
 * merges fresh module data into existing Module objects, and works out widget type codes, display
 * text and icons for parameters. It also finds which enabled programs act on a module. The network
 * helpers send a request through the module's own ServiceConnector and report back through a
 * caller-supplied callback or listener. Everything is static and keeps no state of its own;
 * getModulePrograms reads the program list from the HomeGenieManager singleton.
 */
package com.lorbefen.homegenieplus.utility;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.scheduler.EventSchedule;
import com.lorbefen.homegenie.core.scheduler.IntervalEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleEventInstance;
import com.lorbefen.homegenie.core.scheduler.ModuleReferenceList;
import com.lorbefen.homegenieplus.MainActivity;
import com.lorbefen.homegenieplus.R;
import com.lorbefen.homegenieplus.data.MigResponseText;
import com.lorbefen.homegenieplus.data.ModuleProgram;
import com.lorbefen.homegenieplus.data.ParameterContext;
import com.lorbefen.homegenieplus.data.ParameterStatistics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * Utility class to perform data processing on HomeGenie data.
 */
public class HomeGenieHelper {

    /**
     * Parses a raw MIG response string into a MigResponseText; when Gson throws on malformed JSON,
     * the error is logged and null is returned, so callers must null-check the result.
     */
    public static MigResponseText getMigResponse(String response) {
        MigResponseText parsedResult = null;
        try {
            parsedResult = new Gson().fromJson(response, MigResponseText.class);
        } catch (Exception ex) {
            Log.d("GET_MIG_RESPONSE", ex.getMessage());
        }
        return parsedResult;
    }

    /**
     * Fetches one module's current configuration and merges it into the given instance in place,
     * so other references to the same Module see the new values. When the module has no connector,
     * no request is sent and the callback is not called.
     */
    public static void updateModule(final Module module, final RequestCallback callback) {
        ServiceConnector connector = module.getConnector();
        if (connector != null) {
            // The module is addressed by Domain and Address, both inserted into the API path as
            // they are.
            String api = String.format("HomeAutomation.HomeGenie/Config/Modules.Get/%s/%s", module.Domain, module.Address);
            connector.apiRequest(api, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {
                    // The 'Z' in the date pattern is matched as a literal character, so parameter
                    // UpdateTime strings such as "2020-01-01 10:00:00Z" can be parsed into dates.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss'Z'").create();
                    try {
                        Module moduleUpdate = gson.fromJson(result.ResponseBody, Module.class);
                        module.Name = moduleUpdate.Name;
                        module.DeviceType = moduleUpdate.DeviceType;
                        module.Description = moduleUpdate.Description;
                        // New parameters are appended. An existing parameter is overwritten only
                        // when its local UpdateTime is missing or differs from the server's, so
                        // unchanged parameters keep the same object and fields.
                        for (ModuleParameter param : moduleUpdate.Properties) {
                            ModuleParameter p = module.getParameter(param.Name);
                            if (p == null) {
                                module.Properties.add(param);
                            } else if (p.UpdateTime == null || !p.UpdateTime.equals(param.UpdateTime)) {
                                p.Value = param.Value;
                                p.Description = param.Description;
                                p.UpdateTime = param.UpdateTime;
                            }
                        }
                        // The caller is told of success only after the merge has finished, so it
                        // can read the updated module straight away.
                        callback.onRequestSuccess(result);
                    } catch (Exception exc) {
                        // Any parse or merge failure, such as a null Properties list in the
                        // response, is reported as an error with the original result, and the
                        // module may be left partly updated.
                        callback.onRequestError(result);
                    }
                }

                @Override
                public void onRequestError(RequestResult result) {
                    // Request failures are passed straight on to the caller's callback.
                    callback.onRequestError(result);
                }
            });
        }

    }

    /**
     * Maps a module to an integer widget code. The first matching branch wins, and 0 means
     * unsupported. An explicit Widget.DisplayModule value takes precedence, and DeviceType is
     * checked only when that value is empty. Example: no widget parameter and DeviceType "Dimmer"
     * fails every earlier branch and returns 30. A null DeviceType with an empty widget throws at
     * the first DeviceType check, which the catch turns into 0.
     */
    public static int getSupportedType(Module module) {
        int result = 0;

        try {
            // An empty string, not null, marks "no widget set", so the equals and isEmpty checks
            // below are safe to call.
            String module_widget = "";
            ModuleParameter param = module.getParameter("Widget.DisplayModule");
            if (param != null && param.Value != null && !param.Value.isEmpty()) {
                module_widget = param.Value;
            }

            // Separators are recognised by domain before any widget check, so they always get
            // 1024, whatever their parameters say.
            if (module.Domain.equals("HomeGenie.UI.Separator")) {
                result = 1024;
            } else if (module_widget.equals("weather/wunderground/conditions")){
                result = 80;
            } else if (module_widget.equals("homegenie/environment/weather")){
                result = 75;
            } else if (module_widget.equals("homegenie/generic/energymonitor")){
                result = 70;
            } else if (module_widget.equals("homegenie/generic/securitysystem")) {
                result = 90;
            } else if (module_widget.equals("homegenie/generic/camerainput")) {
                result = 100;
            } else if (module_widget.equals("homegenie/generic/colorlight") || module_widget.equals("DaniMail/fibaro/rgbw") || (module_widget.isEmpty() && module.DeviceType.equals("Color"))) {
                result = 60;
            } else if (module_widget.equals("homegenie/generic/thermostat") || (module_widget.isEmpty() && module.DeviceType.equals("Thermostat"))) {
                result = 50;
            } else if (module_widget.equals("homegenie/generic/status") || module_widget.equals("homegenie/generic/sensor") || (module_widget.isEmpty() && module.DeviceType.equals("Sensor")) || module_widget.equals("homegenie/generic/doorwindow") || (module_widget.isEmpty() && module.DeviceType.equals("DoorWindow"))) {
                result = 40;
            } else if (module_widget.equals("homegenie/generic/doorlock") || (module_widget.isEmpty() && module.DeviceType.equals("DoorLock")) || module_widget.equals("homegenie/generic/switch") || (module_widget.isEmpty() && module.DeviceType.equals("Switch"))) {
                result = 10;
            } else if (module_widget.equals("homegenie/generic/light") || (module_widget.isEmpty() && module.DeviceType.equals("Light"))) {
                result = 20;
            } else if (module_widget.equals("homegenie/generic/dimmer") || (module_widget.isEmpty() && module.DeviceType.equals("Dimmer")) || module_widget.equals("homegenie/generic/siren") || (module_widget.isEmpty() && module.DeviceType.equals("Siren"))) {
                result = 30;
            } else if (module_widget.equals("homegenie/generic/shutter") || (module_widget.isEmpty() && module.DeviceType.equals("Shutter"))) {
                result = 35;
            } else if (module_widget.equals("homegenie/generic/mediaserver") || (module_widget.isEmpty() && module.DeviceType.equals("MediaTransmitter"))) {
                result = 110;
            } else if (module_widget.equals("homegenie/generic/mediareceiver") || (module_widget.isEmpty() && module.DeviceType.equals("MediaReceiver"))) {
                result = 120;
            }
        } catch (Exception ex) {
            Log.d("getSupportedType(m)", "Error: " + ex.getMessage());
        }

        return result;
    }

    /**
     * True only for exact, case-sensitive matches of "Light", "Dimmer" or "Color". A null argument
     * throws.
     */
    public static boolean isLightType(String dt) {
        return (dt.equals("Light") || dt.equals("Dimmer") || dt.equals("Color"));
    }

    public static boolean isModuleSeparator(Module module) {
        return module.Domain.equals("HomeGenie.UI.Separator");
    }

    /**
     * Delegates to the static check on Module so callers can use this helper class alone.
     */
    public static boolean isRunnableProgram(Module module) {
        return Module.isRunnableProgram(module);
    }

    /**
     * Builds the list of enabled programs that act on the module, each paired with the schedules
     * and components that match it. Passing a non-null script limits the search to programs equal
     * to it.
     */
    public static ArrayList<ModuleProgram> getModulePrograms(Module module, ProgramScript script) {
        ArrayList<ModuleProgram> moduleProgramScripts = new ArrayList<>();
        for (ProgramScript program : HomeGenieManager.getInstance().getPrograms()) {

            if (program.isEnabled() && (script == null || script.equals(program))) {

                ArrayList<EventSchedule> moduleSchedules = new ArrayList<>();
                ArrayList<ProgramScript.ProgramComponent> componentBindings = new ArrayList<>();

                // Only interval and module-event schedules carry a module reference list;
                // schedules of any other type are skipped.
                for (EventSchedule s : program.getSchedules()) {
                    ModuleReferenceList referenceList = null;
                    if (s.getType() == IntervalEventInstance.class) {
                        referenceList = s.getEvent(IntervalEventInstance.class);
                    } else if (s.getType() == ModuleEventInstance.class) {
                        referenceList = s.getEvent(ModuleEventInstance.class);
                    }
                    // Passing the reference list's own module check is not enough; the event must
                    // also target the module, as decided below.
                    if (referenceList != null && referenceList.canHandleModule(module)) {
                        boolean isTarget = false;
                        if (s.getType() == ModuleEventInstance.class) {
                            ModuleEventInstance instance = s.getEvent(ModuleEventInstance.class);
                            // A module event targets the module when any of its event parameters
                            // is the "*" wildcard or names a parameter the module has.
                            for (String p : com.lorbefen.homegenie.core.utility.Util.getEventParameters(instance)) {
                                if (p.equals("*") || module.getParameter(p) != null) {
                                    isTarget = true;
                                    break;
                                }
                            }
                        } else {
                            IntervalEventInstance instance = s.getEvent(IntervalEventInstance.class);
                            // An interval event targets the module when the device types match
                            // exactly, or when both are light types. For example, a schedule for
                            // "Dimmer" modules also targets a "Color" module.
                            if (module.DeviceType.equals(instance.ModuleType) || (HomeGenieHelper.isLightType(instance.ModuleType) && HomeGenieHelper.isLightType(module.DeviceType))) {
                                isTarget = true;
                            }
                        }
                        if (isTarget) {
                            moduleSchedules.add(s);
                        }
                    }
                }

                // Components are only examined once at least one schedule matched, so a program
                // ends up in the result only when a schedule targets the module.
                if (moduleSchedules.size() > 0) {
                    for (ProgramScript.ProgramComponent component : program.getComponents().values()) {
                        if (component.canBindModule(module)) {
                            componentBindings.add(component);
                        }
                    }
                }

                if (moduleSchedules.size() > 0 || componentBindings.size() > 0) {
                    ModuleProgram moduleProgram = new ModuleProgram();
                    moduleProgram.schedules = moduleSchedules;
                    moduleProgram.components = componentBindings;
                    moduleProgram.program = program;
                    moduleProgramScripts.add(moduleProgram);
                }
            }

        }
        return moduleProgramScripts;
    }

    /**
     * Turns one parameter name and raw value into display data: text, a drawable id, a short
     * display name and flags for status, active state and whether the row can be hidden. Any
     * exception inside the mapping is caught, leaving empty text, icon id 0 and all flags false
     * except what was already set.
     */
    public static ParameterContext getParameterContext(Context context, Module module, String parameter, String value) {

        String valueText = "";
        boolean hasActiveStatus = false;
        boolean isStatusParameter = false;
        boolean canBeHidden = false;
        int resId = 0;
        try {
            int paramType = -1;
            // First maps the parameter name to an int code. Names not listed keep -1 and fall
            // through to the default case below.
            switch (parameter) {
                case "Status.Level":
                    paramType = 0;
                    break;
                case "Status.DoorLock":
                    paramType = 1;
                    break;
                case "Sensor.DoorWindow":
                    paramType = 2;
                    break;
                case "Sensor.MotionDetect":
                    paramType = 3;
                    break;
                case "Sensor.Generic":
                    paramType = 4;
                    break;
                case "Sensor.Tamper":
                    paramType = 5;
                    break;
                case "Sensor.Alarm":
                    paramType = 6;
                    break;
                case "Status.Battery":
                    paramType = 7;
                    break;
                case "Meter.Watts":
                    paramType = 8;
                    break;
                case "Meter.KilowattHour":
                    paramType = 9;
                    break;
                case "Meter.KilovoltAmpereHour":
                    paramType = 10;
                    break;
                case "Meter.Pulses":
                    paramType = 11;
                    break;
                case "Meter.AcVoltage":
                    paramType = 12;
                    break;
                case "Meter.AcCurrent":
                    paramType = 13;
                    break;
                case "Sensor.Power":
                    paramType = 14;
                    break;
                case "Sensor.Temperature":
                    paramType = 15;
                    break;
                case "Sensor.Luminance":
                    paramType = 16;
                    break;
                case "Sensor.Humidity":
                    paramType = 17;
                    break;
                case "Sensor.Flood":
                    paramType = 18;
                    break;
                case "Sensor.CarbonMonoxide":
                    paramType = 19;
                    break;
                case "Sensor.CarbonDioxide":
                    paramType = 20;
                    break;
                case "Sensor.Smoke":
                    paramType = 21;
                    break;
                case "Sensor.Heat":
                    paramType = 22;
                    break;
                case "Sensor.Key":
                    paramType = 23;
                    break;
                case "Receiver.RawData":
                    paramType = 24;
                    break;
                case "Receiver.Status":
                    paramType = 25;
                    break;
                case "Status.Error":
                    paramType = 26;
                    break;
            }

            switch (paramType) {
                case 0: //Status.Level
                case 1: //Status.DoorLock
                case 2: //Sensor.DoorWindow
                case 3: //Sensor.MotionDetect
                case 4: //Sensor.Generic

                    isStatusParameter = true;
                    // binary sensor states
                    if (parameter.equals("Sensor.DoorWindow") || parameter.equals("Status.DoorLock") || (module != null && module.DeviceType != null && (module.DeviceType.equals("DoorWindow") || module.DeviceType.equals("DoorLock")))) {
                        if (Module.getDoubleValue(value) == 0) {
                            hasActiveStatus = false;
                            resId = R.drawable.ic_lock_outline_blue_900_24dp;
                            valueText = context.getString(R.string.common_status_closed);
                        } else {
                            hasActiveStatus = true;
                            resId = R.drawable.ic_lock_open_red_900_24dp;
                            valueText = context.getString(R.string.common_status_opened);
                        }
                    } else {
                        // For other binary states only exactly zero counts as inactive. For
                        // example, a Status.Level of 0.5 shows "On" and marks the status active.
                        double val = Module.getDoubleValue(value);
                        if (val == 0) {
                            hasActiveStatus = false;
                            resId = R.drawable.ic_radio_button_off_blue_900_24dp;
                            valueText = "Off";
                        } else {
                            hasActiveStatus = true;
                            resId = R.drawable.ic_radio_button_on_red_900_24dp;
                            valueText = "On";
                        }
                    }
                    break;
                case 5: //Sensor.Tamper
                case 6: //Sensor.Alarm
                    // Only the literal "0" or an empty string counts as normal. Any other text,
                    // including "0.0", takes the red branch.
                    if (value.equals("0") || value.isEmpty()) {
                        resId = R.drawable.ic_report_blue_900_24dp;
                        valueText = "Normal";
                    } else {
                        resId = R.drawable.ic_report_red_900_24dp;
                        valueText = "Tampered";
                    }
                    break;

                case 23: //Sensor.Key
                case 24: //Receiver.RawData
                case 25: //Receiver.Status
                    // Remote and receiver values are shown as received, with no number formatting.
                    valueText = value;
                    resId = R.drawable.ic_settings_remote_indigo_a200_36dp;
                    break;

                case 7: //Status.Battery
                    // A non-integer value such as "80.5" makes parseInt throw before canBeHidden
                    // is set, leaving empty text and no icon. Example: "30" gives "30%" and, being
                    // above 25 and at most 40, the 30-level icon.
                    int battery = Integer.parseInt(value);
                    canBeHidden = true;
                    valueText = battery + "%";
                    if (battery <= 15)
                        resId = R.drawable.ic_battery_alert_red_900_24dp;
                    else if (battery > 15 && battery <= 25)
                        resId = R.drawable.ic_battery_20_orange_900_24dp;
                    else if (battery > 25 && battery <= 40)
                        resId = R.drawable.ic_battery_30_orange_700_24dp;
                    else if (battery > 40 && battery <= 55)
                        resId = R.drawable.ic_battery_50_yellow_800_24dp;
                    else if (battery > 55 && battery <= 65)
                        resId = R.drawable.ic_battery_60_lime_700_24dp;
                    else if (battery > 65 && battery <= 85)
                        resId = R.drawable.ic_battery_80_light_green_800_24dp;
                    else if (battery > 85 && battery <= 95)
                        resId = R.drawable.ic_battery_90_green_800_24dp;
                    else if (battery > 95)
                        resId = R.drawable.ic_battery_full_green_900_24dp;
                    break;

                case 8: //Meter.Watts
                case 9: //Meter.KilowattHour
                case 10: //Meter.KilovoltAmpereHour
                case 11: //Meter.Pulses
                case 12: //Meter.AcVoltage
                case 13: //Meter.AcCurrent
                case 14: //Sensor.Power
                    // All power and energy meters share one icon. Only the number formatting
                    // differs from the raw value.
                    valueText = Module.getFormattedNumber(value);
                    resId = R.drawable.ic_flash;
                    break;

                case 15: //Sensor.Temperature
                    String tempValue = "";
                    if (MainActivity.getInstance() != null) {
                        // The Fahrenheit preference is read through MainActivity's context, not
                        // the context argument. Without a live MainActivity the value is shown
                        // unconverted.
                        boolean isFahrenheit = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance().getBaseContext()).getBoolean("pref_use_fahrenheit", false);
                        if (isFahrenheit) {
                            // Converts from Celsius: a value of 20 becomes 20 × 1.8 + 32 = 68.0
                            // before formatting.
                            tempValue = Module.getFormattedNumber(String.valueOf(((Module.getDoubleValue(value) * 1.8) + 32.0)));
                        } else {
                            tempValue = Module.getFormattedNumber(value);
                        }
                    } else {
                        tempValue = Module.getFormattedNumber(value);
                    }
                    valueText = tempValue + "°";
                    resId = R.drawable.ic_thermometer;
                    break;

                case 16: //Sensor.Luminance
                    valueText = Module.getFormattedNumber(value);
                    resId = R.drawable.ic_white_balance_sunny;
                    break;

                case 17: //Sensor.Humidity
                    valueText = Module.getFormattedNumber(value);
                    resId = R.drawable.ic_water;
                    break;

                case 18: //Sensor.Flood
                    valueText = Module.getFormattedNumber(value);
                    resId = R.drawable.ic_water;
                    break;

                case 19: //Sensor.CarbonMonoxide
                case 20: //Sensor.CarbonDioxide
                case 21: //Sensor.Smoke
                case 22: //Sensor.Heat
                    valueText = Module.getFormattedNumber(value);
                    resId = R.drawable.ic_fire;
                    break;

                case 26: //Status.Error
                    canBeHidden = true;
                    // This Util has no import and resolves to the class in this package, unlike
                    // the fully qualified core Util used in getModulePrograms. Non-numeric values
                    // are shown as they are.
                    valueText = Util.isNumeric(value) ? Module.getFormattedNumber(value) : value;
                    resId = R.drawable.ic_warning_red_900_36dp;
                    break;

                default:
                    valueText = Util.isNumeric(value) ? Module.getFormattedNumber(value) : value;
                    resId = R.drawable.ic_info_outline_indigo_a200_36dp;
                    break;
            }

        } catch (Exception ex) {
            hasActiveStatus = false;
        }

        ParameterContext parameterContext = new ParameterContext();
        parameterContext.iconResource = resId;
        parameterContext.valueText = valueText;
        // The display name is the text after the first dot, so "Sensor.Temperature" becomes
        // "Temperature" and "A.B.C" becomes "B.C". Names without a dot leave displayName unset.
        if (parameter.contains(".") && parameter.length() > 1) {
            parameterContext.displayName = parameter.substring(parameter.indexOf(".") + 1);
        }
        parameterContext.isStatusParameter = isStatusParameter;
        parameterContext.hasActiveStatus = hasActiveStatus;
        parameterContext.canBeHidden = canBeHidden;
        return parameterContext;
    }

    /**
     * Requests the stored statistics for one module parameter and delivers them through the
     * listener. With no connector nothing is requested and the listener is never called.
     */
    public static void getParameterStatistics(Module module,  String param, final OnStatisticsLoadedListener listener) {
        ServiceConnector connector = module.getConnector();
        if (connector != null) {
            String api = String.format("HomeAutomation.HomeGenie/Config/Modules.StatisticsGet/%s/%s/%s", module.Domain, module.Address, param);
            connector.apiRequest(api, new RequestCallback() {
                @Override
                public void onRequestSuccess(RequestResult result) {
                    // Parsing runs on a new thread, so loadingComplete and parse-failure
                    // loadingError are called on that background thread. A listener that touches
                    // views must switch to the UI thread itself.
                    Thread statsResponseThread = new Thread(() -> {
                        Gson gson = new Gson();
                        try {
                            ParameterStatistics parsedResult = gson.fromJson(result.ResponseBody, ParameterStatistics.class);
                            listener.loadingComplete(parsedResult);

                        } catch (Exception exc) {
                            listener.loadingError();
                        }
                    });
                    statsResponseThread.start();
                }
                @Override
                public void onRequestError(RequestResult result) {
                    // Request failures call loadingError on whatever thread the connector uses for
                    // its callback, not on a new thread.
                    listener.loadingError();
                }
            });
        }
    }

    /**
     * Returns the module parameter's value when there is one. A null module, a missing parameter,
     * or a null or empty value all return the default.
     */
    public static String getParameterValueOrDefault(Module module, String parameter, String defaultValue) {
        if (module != null) {
            ModuleParameter moduleParam = module.getParameter(parameter);
            if (moduleParam != null && moduleParam.Value != null && !moduleParam.Value.isEmpty()) {
                defaultValue = moduleParam.Value;
            }
        }
        return defaultValue;
    }

    /**
     * Receives the result of getParameterStatistics. Exactly one of these methods is called for
     * each request that reaches the connector.
     */
    public interface OnStatisticsLoadedListener {
        void loadingComplete(ParameterStatistics result);
        void loadingError();
    }


}
