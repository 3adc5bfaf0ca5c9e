/*
 * Discovers UPnP devices on the network through the Cling Android service and keeps a list of the
 * remote devices it has seen. bind starts the service; once it connects, the registry listener is
 * attached and a search is sent. From then on, BrowseRegistryListener adds, replaces or removes
 * list entries by device UDN and reports each change to the optional ControlPointListener. The
 * listener object also serves as the lock for the list, which getDeviceList and unbind share.
 * unbind detaches and shuts down the service and reports each listed device as removed.
 */
package com.lorbefen.homegenie.core.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

@SuppressWarnings("unchecked")
public class UpnpManager
{
    private Context context;
    /**
     * Guarded by the registryListener monitor: the listener's synchronized methods and the
     * synchronized blocks here all lock that same object.
     */
    private ArrayList<RemoteDevice> deviceList;
    private ControlPointListener controlPointListener;
    /**
     * Created once and reused across bind and unbind, so the same instance is added to and removed
     * from the registry, and it stays the list's lock.
     */
    private RegistryListener registryListener = new BrowseRegistryListener();
    private AndroidUpnpService upnpService;

    /**
     * The connection arrives asynchronously after bind. Until then upnpService is null, and
     * getDeviceList returns whatever the list already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            try {
                // The binder returned by AndroidUpnpServiceImpl is itself the AndroidUpnpService.
                // Setup errors are shown as a short toast instead of being thrown.
                upnpService = (AndroidUpnpService) service;
                if (upnpService.getRegistry() != null) {
                    // Listen for registry changes
                    upnpService.getRegistry().addListener(registryListener);
                }
                if (upnpService.getControlPoint() != null) {
                    // Search for devices
                    upnpService.getControlPoint().search();
                } else {
                    Toast.makeText(context, "UPnP initialization error: Control Point is null!", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing the reference makes getDeviceList and unbind skip the registry once the
            // service is gone.
            upnpService = null;
        }
    };

    public UpnpManager(Context ctx)
    {
        context = ctx;
        deviceList = new ArrayList<>();
    }

    public void bind()
    {
        try {
            // BIND_AUTO_CREATE starts the service if it is not running; a failure to bind is
            // ignored, which leaves the manager without a service.
            context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    public ArrayList<RemoteDevice> getDeviceList()
    {
        // Resumes the registry on every call. The returned list is a copy, taken under the lock
        // the registry listener changes the list with.
        if (upnpService != null && upnpService.getRegistry() != null) {
            upnpService.getRegistry().resume();
        }
        synchronized (registryListener) {
            return new ArrayList<>(deviceList);
        }
    }

    public AndroidUpnpService getService()
    {
        return upnpService;
    }

    public void setControlPointListener(ControlPointListener controlPointListener)
    {
        this.controlPointListener = controlPointListener;
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void unbind(boolean clearList)
    {
        if (upnpService != null) {
            // Removing the listener first stops registry callbacks from changing the list while it
            // is reported below.
            upnpService.getRegistry().removeListener(registryListener);
            upnpService.getConfiguration().shutdown();
        }
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each device still in the list is reported to onDeviceRemoved under the list lock. With
        // clearList false the entries stay, so a device found again is reported as an update
        // rather than an addition.
        synchronized (registryListener) {
            if (controlPointListener != null) {
                for (int i = 0; i < deviceList.size(); i++) {
                    controlPointListener.onDeviceRemoved(deviceList.get(i));
                }
            }
            if (clearList) {
                deviceList.clear();
            }
        }
    }

    // ControlPoint listeners

    public static interface ControlPointListener
    {
        void onDeviceAdded(RemoteDevice device);

        void onDeviceRemoved(RemoteDevice device);

        void onDeviceUpdated(RemoteDevice device);
    }

    /**
     * Maps both discovery start and addition to deviceAdded, and both discovery failure and
     * removal to deviceRemoved; local devices are only logged. A device whose discovery starts and
     * then completes is therefore reported first as added, then as updated.
     */
    public class BrowseRegistryListener extends DefaultRegistryListener
    {
        public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device)
        {
            deviceAdded(device);
        }

        public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex)
        {
            deviceRemoved(device);
        }

        public void remoteDeviceAdded(Registry registry, RemoteDevice device)
        {
            deviceAdded(device);
        }

        public void remoteDeviceRemoved(Registry registry, final RemoteDevice device)
        {
            deviceRemoved(device);
        }

        public void localDeviceAdded(Registry registry, LocalDevice device)
        {
            Log.d("UPnP", device.getDisplayString());
        }

        public void localDeviceRemoved(Registry registry, LocalDevice device)
        {
            Log.d("UPnP", device.getDisplayString());
        }

        /**
         * Drops every entry whose UDN identifier string matches the new device, then appends it,
         * so the list holds one entry per UDN with the latest object. Callbacks run while the lock
         * is held. Exceptions while comparing entries are swallowed, and the device is still
         * added.
         */
        public synchronized void deviceAdded(final RemoteDevice device)
        {
            boolean isKnownDevice = false;
            try {
                Iterator<RemoteDevice> iterator = deviceList.iterator();
                while( iterator.hasNext() ) {
                    RemoteDevice dev = iterator.next();
                    if (dev.getIdentity().getUdn().getIdentifierString().equals(device.getIdentity().getUdn().getIdentifierString())){
                        iterator.remove();
                        isKnownDevice = true;
                    }
                }
            } catch (Exception e) {
            }
            deviceList.add(device);
            if (controlPointListener != null) {
                if (isKnownDevice) {
                    controlPointListener.onDeviceUpdated(device);
                } else {
                    controlPointListener.onDeviceAdded(device);
                }
            }
        }

        /**
         * Removes all entries with the same UDN and notifies the listener even if none was
         * present.
         */
        public synchronized void deviceRemoved(final RemoteDevice device)
        {
            try {
                Iterator<RemoteDevice> iterator = deviceList.iterator();
                while( iterator.hasNext() ) {
                    RemoteDevice dev = iterator.next();
                    if (dev.getIdentity().getUdn().getIdentifierString().equals(device.getIdentity().getUdn().getIdentifierString())){
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
            }
            if (controlPointListener != null) {
                controlPointListener.onDeviceRemoved(device);
            }
        }
    }

    // custom UPnP devices implementations

    public static class WemoDeviceType extends DeviceType {

        /**
         * These fields hold the same values passed to the DeviceType constructor, and the getters,
         * equals and hashCode here read them.
         */
        private String namespace = "Belkin";
        private String type = "controllee";
        private int version = 1;

        public WemoDeviceType() {
            super("Belkin", "controllee", 1);
        }

        public static WemoDeviceType valueOf(String s){
            // Ignores its argument and always returns a new instance with the fixed values.
            return new WemoDeviceType();
        }

        /**
         * @return The namespace of this device type.
         */
        public String getNamespace() {
            return namespace;
        }

        /**
         * @return The device type identifier.
         */
        public String getType() {
            return type;
        }

        /**
         * @return The numeric version of this device type.
         */
        public int getVersion() {
            return version;
        }

        /**
         * @return The device type identifier.
         */
        public String getDisplayString() {
            return getType();
        }

        /**
         * True when namespace and type match and this version is at least the other's: version 1
         * against version 1 gives true, against version 2 false.
         */
        public boolean implementsVersion(WemoDeviceType other) {

            if (!namespace.equals(other.namespace)) return false;
            if (!type.equals(other.type)) return false;

            if (!(getVersion() >= other.getVersion()))
                return false;

            return true;
        }

        /**
         * @return Always "urn:Belkin:device:**".
         */
        @Override
        public String toString() {
            return "urn:Belkin:device:**";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // instanceof already rejects null, and equality needs matching version, namespace and
            // type.
            if (o == null || !(o instanceof WemoDeviceType)) return false;

            WemoDeviceType that = (WemoDeviceType) o;

            if (version != that.version) return false;
            if (!namespace.equals(that.namespace)) return false;
            if (!type.equals(that.type)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields as equals with the usual 31 multiplier, so equal
            // instances get equal hash codes.
            int result = namespace.hashCode();
            result = 31 * result + type.hashCode();
            result = 31 * result + version;
            return result;
        }
    }

}
