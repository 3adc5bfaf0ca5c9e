// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A device this app would offer on the network itself.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * The constructor throws nothing here; Cling's validates the device and may throw
 * ValidationException.
 */
public class LocalDevice extends Device
{
    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Service[] services)
    {
        super(identity, type, details, services);
    }
}
