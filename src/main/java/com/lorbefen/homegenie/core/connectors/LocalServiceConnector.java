/*
 * Exposes the manager's automation programs as modules under the HomeAutomation.HomeGenie domain
 * and lets callers start or stop them through a path-based API. getInstance builds one shared
 * instance with fixed settings that is connected from the start. A manager must be set with
 * setHost before apiRequest or getModules run, because both reach it through getManager.
 * apiRequest toggles a program and, through a listener, writes its Program.Status and Status.Error
 * parameters back to the program's module. Each call to getModules reconciles the manager's module
 * list with the current programs.
 */
package com.lorbefen.homegenie.core.connectors;

import android.content.Context;
import android.net.Uri;

import com.lorbefen.homegenie.R;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.CommonApi;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenie.core.data.ProgramScript;
import com.lorbefen.homegenie.core.data.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class LocalServiceConnector
        extends ServiceConnector
{
    public static final String SERVICE_DOMAIN = "HomeGenie.Local";
    public static final String CONNECTOR_COMMON_NAME = "localhost";
    public static final String SERVICE_AUTOMATION_DOMAIN = "HomeAutomation.HomeGenie";
    public static final String SENSORS_MODULE_ADDRESS = "Sensors";
    public static final String WIFI_MODULE_ADDRESS = "WiFi";

    /**
     * Created lazily by getInstance; the public constructor can still build further, separate
     * instances.
     */
    private static LocalServiceConnector serviceConnector;

    public static LocalServiceConnector getInstance()
    {
        // Settings are built only on the first call and the manager is not set here; later calls
        // return the same object.
        if (serviceConnector == null) {
            Settings.ConnectorSettings settings = new Settings.ConnectorSettings();
            settings.description = "Local device services";
            settings.name = "Local Service Connector";
            settings.serviceId = "homegenie.local";
            settings.className = LocalServiceConnector.class.getSimpleName();
            serviceConnector = new LocalServiceConnector(settings);
        }
        return serviceConnector;
    }

    public LocalServiceConnector(Settings.ConnectorSettings settings) {
        super(settings);
        // Marked connected at construction; nothing in this class changes that flag afterwards.
        setConnected(true);
    }

    @Override
    public boolean isEnabled() {
        // Ignores the ENABLED setting, so setEnabled(false) still pauses the connector but it
        // keeps reporting itself enabled.
        return true;
    }

    @Override
    public void apiRequest(String path, RequestCallback requestCallback)
    {
        // Example: "a/b/Programs.Toggle/1002/Living%20Room" splits into five segments: method name
        // "Programs.Toggle", program address "1002" and group "Living Room" once decoded.
        String[] apiPrefixes = path.split("/");
        // With fewer than three segments there is no method name, and the request is dropped
        // without calling requestCallback.
        if (apiPrefixes.length < 3) {
            return;
        }
        final String apiMethodName = apiPrefixes[2];
        final RequestResult result = new RequestResult();
        if (apiMethodName.equals(CommonApi.Programs_Toggle))
        {
            // A path without the address finds no program and is reported as an error below.
            final String programAddress = apiPrefixes.length > 3 ? apiPrefixes[3] : "";
            HashMap<String, Object> options = new HashMap<String, Object>();
            // The optional fifth segment is a URL-encoded group name passed to the program as
            // option "group"; if decoding fails the group is left out and the toggle still goes
            // ahead.
            if (apiPrefixes.length > 4) {
                String groupName = apiPrefixes[4];
                try {
                    groupName = URLDecoder.decode(groupName, "UTF-8");
                    options.put("group", groupName);
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {}
            }

            // Any exception from the lookup, stop or start is reported through onRequestError
            // with its message in ResponseBody.
            try
            {
                ProgramScript program = getManager().getProgram(programAddress);
                // The options also carry the program id under "program", next to any group.
                options.put("program", program.getId());
                // A running program is stopped; an idle enabled one is started; an idle disabled
                // one is left as it is, yet the request is still reported as a success.
                if (program.isRunning)
                {
                    getManager().stopProgram(program);
                } else if (program.isEnabled())
                {
                    // Only a program started here gets this listener. Running clears Status.Error,
                    // Error stores the exception message, and a stop sets Idle. These updates go
                    // to the module, never to requestCallback.
                    getManager().runProgram(program, options, new HomeGenieManager.ProgramScriptEventListener()
                    {
                        @Override
                        public void onProgramStop(ProgramScript program, Object o)
                        {
                            // Update module
                            getManager().updateServiceModule(
                                    LocalServiceConnector.this,
                                    SERVICE_AUTOMATION_DOMAIN,
                                    programAddress,
                                    "Program.Status",
                                    "Idle",
                                    new Date()
                            );
                        }

                        @Override
                        public void onProgramStart(ProgramScript program)
                        {
                            // Update module
                            getManager().updateServiceModule(
                                    LocalServiceConnector.this,
                                    SERVICE_AUTOMATION_DOMAIN,
                                    programAddress,
                                    "Program.Status",
                                    "Running",
                                    new Date()
                            );
                            getManager().updateServiceModule(
                                    LocalServiceConnector.this,
                                    SERVICE_AUTOMATION_DOMAIN,
                                    programAddress,
                                    "Status.Error",
                                    "",
                                    new Date()
                            );
                        }

                        @Override
                        public void onProgramError(ProgramScript programScript, Exception e)
                        {
                            // Update module
                            getManager().updateServiceModule(
                                    LocalServiceConnector.this,
                                    SERVICE_AUTOMATION_DOMAIN,
                                    programAddress,
                                    "Program.Status",
                                    "Error",
                                    new Date()
                            );
                            getManager().updateServiceModule(
                                    LocalServiceConnector.this,
                                    SERVICE_AUTOMATION_DOMAIN,
                                    programAddress,
                                    "Status.Error",
                                    e.getLocalizedMessage(),
                                    new Date()
                            );
                        }
                    });
                }

                // Notify success
                if (requestCallback != null) {
                    // Called once stopProgram or runProgram returns, with StatusCode, Success and
                    // ResponseBody still at their defaults.
                    requestCallback.onRequestSuccess(result);
                }
            }
            catch (Exception ex)
            {
                result.ResponseBody = ex.getLocalizedMessage();
                if (requestCallback != null) {
                    requestCallback.onRequestError(result);
                }
            }
        }
        else
        {
            // Notify method not found
            if (requestCallback != null) {
                // Any method other than Programs.Toggle ends here; without a callback nothing is
                // reported.
                result.ResponseBody = "Program not found";
                requestCallback.onRequestError(result);
            }
        }
    }

    @Override
    public ArrayList<Module> getModules()
    {
        // The base method builds a new filtered list, so adding to or removing from the manager's
        // list below does not disturb the loops over this one.
        ArrayList<Module> programModules = super.getModules();
        // First mark all program modules for removal
        for (Module m : programModules) {
            if (m.DeviceType.equals("Program") || m.DeviceType.equals("Program.Hidden")) {
                // "DEL" marks modules not yet matched to a program. A match below gives the module
                // another tag, and only modules still tagged "DEL" are removed at the end.
                m.tag = "DEL";
            }
        }
        // And later re-add them
        for (ProgramScript program : getManager().getPrograms())
        {
            String address = program.getId();
            boolean found = false;
            for (Module module : programModules)
            {
                // Matched on domain plus address, where the address is the program id.
                if (module.Domain.equals(SERVICE_AUTOMATION_DOMAIN) && module.Address.equals(address))
                {
                    // Keep existing module
                    found = true;
                    // update values
                    module.Name = program.getProgramName();
                    // An enabled program with no schedules shows as Program; a disabled or
                    // scheduled one becomes Program.Hidden, e.g. enabled with 2 schedules gives
                    // Program.Hidden.
                    module.DeviceType = ((program.isEnabled() && program.getSchedules().size() <= 0) ? "Program" : "Program.Hidden");
                    module.tag = "TAG_MODULE_DELETE";
                    break;
                }
            }

            if (!found)
            {
                // Create a module for the program
                Module module = new Module();
                module.setConnector(this);
                module.setProviderId(getSettings().serviceId);
                module.Domain = SERVICE_AUTOMATION_DOMAIN;
                module.Name = program.getProgramName();
                module.Address = address;
                // New modules look only at schedules, so a disabled program without schedules
                // starts as Program until the next call recomputes it as Program.Hidden.
                module.DeviceType = ((program.getSchedules().size() > 0) ? "Program.Hidden" : "Program");
                // Add default program parameters
                module.setParameter("Program.Status", "");
                module.setParameter("Widget.DisplayModule", "homegenie/generic/program");
                // Add the program module
                getManager().getModules().add(module);
            }
        }
        // Cleanup Removed Modules
        for (Module module : programModules)
        {
            // Removes modules whose program is no longer among getPrograms, such as one deleted
            // since the previous call.
            if ((module.DeviceType.equals("Program") || module.DeviceType.equals("Program.Hidden")) && module.tag.equals("DEL")) {
                getManager().getModules().remove(module);
            }
        }
        // Queried again so the returned list includes newly created modules and leaves out removed
        // ones.
        return super.getModules();
    }

    @Override
    public Uri getModuleIcon(Context context, Module module)
    {
        Uri fileUri;
        ModuleParameter moduleWidget;
        // Use the custom icon if set, else the default program icon
        if ((moduleWidget = module.getParameter("Widget.DisplayIcon")) != null &&
                moduleWidget.Value != null && !moduleWidget.Value.equals("")) {
            fileUri = Uri.parse(moduleWidget.Value);
        } else {
            fileUri = Uri.parse("res:/" + R.drawable.program);
        }
        return fileUri;
    }

    @Override
    public String getCommonName() {
        return CONNECTOR_COMMON_NAME;
    }
}
