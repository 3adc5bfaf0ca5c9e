// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// Told by the Registry when a remote device is added to it or removed from it.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Cling's interface declares more callbacks, such as remoteDeviceUpdated.
 */
public interface RegistryListener
{
    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
