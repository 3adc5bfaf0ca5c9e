// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A device found on the network (here: put in the stand-in registry by a run).
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * The constructor throws nothing here, unlike Cling, whose constructor validates the device and
 * may throw ValidationException.
 */
public class RemoteDevice extends Device
{
    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details, RemoteService[] services)
    {
        super(identity, type, details, services);
    }

    @Override
    public RemoteDeviceIdentity getIdentity()
    {
        return (RemoteDeviceIdentity) super.getIdentity();
    }

    @Override
    public RemoteService[] getServices()
    {
        return (RemoteService[]) super.getServices();
    }
}
