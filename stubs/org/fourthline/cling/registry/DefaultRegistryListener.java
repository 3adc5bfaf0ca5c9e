// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A RegistryListener that ignores every event; subclasses override what they need.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener implements RegistryListener
{
    /**
     * Both methods are empty here; Cling forwards them to deviceAdded and deviceRemoved.
     */
    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device)
    {
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device)
    {
    }
}
