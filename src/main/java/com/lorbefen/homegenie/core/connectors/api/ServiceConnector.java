/*
 * Base connector that holds its settings and the manager given by setHost, and supplies defaults
 * for subclasses to override. The network-facing methods throw UnsupportedOperationException, and
 * getModules and the error helpers need setHost to have been called first. The enabled state lives
 * in the settings under ENABLED, while paused and connected are in-memory flags. pause and resume
 * move between the paused states, and resume reruns configure.
 */
package com.lorbefen.homegenie.core.connectors.api;

import android.content.Context;
import android.net.Uri;

import com.lorbefen.homegenie.client.httprequest.HttpRequest;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.Settings.ConnectorSettings;
import com.lorbefen.homegenie.core.utility.Util;

import java.util.ArrayList;
import java.util.Date;

public class ServiceConnector
{
    public static final String SETTINGS_ENABLED = "ENABLED";

    private HomeGenieManager manager;

    private ConnectorSettings    settings;

    private boolean isConnected = false;
    private boolean isPaused = false;

    public ServiceConnector(ConnectorSettings connectorSettings) {
        settings = connectorSettings;
    }

    public String getAddress() {
        // Null settings fields come back as empty strings, so these getters never return null.
        return (settings.serviceId != null ? settings.serviceId : "");
    }

    public String getName() {
        return (settings.name != null ? settings.name : "");
    }

    public String getDescription() {
        return (settings.description != null ? settings.description : "");
    }

    public String getCommonName() {
        return "generic";
    }

    public String getBaseHttpAddress() {
        throw new UnsupportedOperationException();
    }

    public boolean isEnabled() {
        return settings.getBool(SETTINGS_ENABLED);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void replaceSettings(ConnectorSettings updatedSettings)
    {
        // Pauses before the swap; configure then runs on the new settings, but isPaused stays true
        // until resume is called.
        if (isEnabled() && !isPaused) {
            pause();
        }
        settings = updatedSettings;
        configure();
    }

    public void setEnabled(boolean enabled) {
        settings.set(SETTINGS_ENABLED, enabled);
        // Disabling pauses the connector, while enabling only stores the flag, so resume is still
        // needed to unpause.
        if (!enabled && !isPaused) {
            pause();
        }
    }

    public boolean hasCapability(ConnectorCapability.Capability capability)
    {
        // No capabilities by default.
        return false;
    }

    public HttpRequest getHttpRequest(String path) {
        throw new UnsupportedOperationException();
    }

    public ArrayList<Module> getModules()
    {
        // Returns global modules from manager filtering by connector reference

        ArrayList<Module> connectorModules = new ArrayList<Module>();

        for (Module module : manager.getModules())
        {
            // Compared by identity, so only modules bound to this exact instance are returned, in
            // a new list on every call.
            if (module.getConnector() == this) {
                connectorModules.add(module);
            }
        }
        return connectorModules;
    }

    public Module getModule(String domain, String address)
    {
        return Util.getModule(getModules(), settings.serviceId, domain, address);
    }

    public Uri getModuleIcon(Context context, Module module) {
        throw new UnsupportedOperationException();
    }

    public boolean configure() {
        return true;
    }

    public boolean resume()
    {
        // Resumes only when ENABLED is set and then returns configure's result; otherwise the
        // paused flag is left as it is and false is returned.
        if (settings.getBool(SETTINGS_ENABLED))
        {
            isPaused = false;
            return configure();
        }
        return false;
    }

    public boolean pause()
    {
        // Returns true only on the change into paused, so a repeated call returns false.
        if (!isPaused)
        {
            isPaused = true;
            return true;
        }
        return false;
    }

    public void setModuleError(Module module, String error)
    {
        getManager().updateServiceModule(this, module.Domain, module.Address, "Status.Error", error, new Date());
    }

    public void clearModuleError(Module module)
    {
        // Sends an update only when a non-empty error is set, so clearing an error-free module
        // causes no manager update.
        if (module.getParameter("Status.Error") != null &&
            !module.getParameter("Status.Error").Value.isEmpty())
        {
            getManager().updateServiceModule(this, module.Domain, module.Address, "Status.Error", "", new Date());
        }
    }

    public void control(Module module, String command, RequestCallback requestCallback) {
        // Notifies the manager but never calls requestCallback.
        getManager().notifyControlRequest(module, command);
    }

    public RequestResult control(Module module, String command)
            throws InterruptedException
    {
        // This default only notifies the manager and returns null instead of a result.
        getManager().notifyControlRequest(module, command);
        return null;
    }

    public void apiRequest(String path, String postData, RequestCallback requestCallback)
    {
        throw new UnsupportedOperationException();
    }

    public void apiRequest(String path, RequestCallback requestCallback)
    {
        throw new UnsupportedOperationException();
    }

    public void getResource(String uri, RawRequestCallback requestCallback)
    {
        throw new UnsupportedOperationException();
    }

    public HomeGenieManager getManager() {
        return this.manager;
    }
    public void setHost(HomeGenieManager manager) {
        this.manager = manager;
    }

    public ConnectorSettings getSettings() {
        return settings;
    }
}
