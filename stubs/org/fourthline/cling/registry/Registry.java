// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// Keeps the known remote devices, at most one per UDN, and tells its listeners when one is added
// or removed. Listeners are called on the thread that changes the registry.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry
{
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    private final List<RemoteDevice> remoteDevices = new ArrayList<>();

    public void addListener(RegistryListener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener)
    {
        listeners.remove(listener);
    }

    public void resume()
    {
        // Nothing runs in the background of the stand-in, so nothing was paused.
    }

    public List<RemoteDevice> getRemoteDevices()
    {
        synchronized (remoteDevices) {
            return new ArrayList<>(remoteDevices);
        }
    }

    /**
     * A device with the UDN of a known one takes its place. Every listener hears the device as
     * added, also when it was known already.
     */
    public void addDevice(RemoteDevice device)
    {
        synchronized (remoteDevices) {
            drop(device);
            remoteDevices.add(device);
        }
        // Listeners run on the caller's thread here, while Cling hands these calls to its registry
        // listener executor.
        for (RegistryListener listener : listeners) {
            listener.remoteDeviceAdded(this, device);
        }
    }

    /**
     * Returns nothing, where Cling's removeDevice returns whether a device was removed.
     */
    public void removeDevice(RemoteDevice device)
    {
        boolean removed;
        synchronized (remoteDevices) {
            removed = drop(device);
        }
        if (removed) {
            for (RegistryListener listener : listeners) {
                listener.remoteDeviceRemoved(this, device);
            }
        }
    }

    private boolean drop(RemoteDevice device)
    {
        boolean removed = false;
        Iterator<RemoteDevice> iterator = remoteDevices.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getIdentity().getUdn().equals(device.getIdentity().getUdn())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }
}
