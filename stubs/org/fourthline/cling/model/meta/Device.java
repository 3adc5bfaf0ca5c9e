// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A UPnP device with its identity, type, details and services. Each service learns the device
// it belongs to when the device is built.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

/**
 * A null services array makes this constructor throw when the loop reads it, whereas Cling takes
 * null as a device with no services.
 */
public abstract class Device
{
    private final DeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Service[] services;

    protected Device(DeviceIdentity identity, DeviceType type, DeviceDetails details, Service[] services)
    {
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.services = services;
        for (Service service : services) {
            service.device = this;
        }
    }

    public DeviceIdentity getIdentity()
    {
        return identity;
    }

    public DeviceType getType()
    {
        return type;
    }

    public DeviceDetails getDetails()
    {
        return details;
    }

    public Service[] getServices()
    {
        return services;
    }

    /**
     * The friendly name, or the device type when there is none, followed by the UDN.
     */
    public String getDisplayString()
    {
        String name = details != null && details.getFriendlyName() != null ? details.getFriendlyName() : type.getDisplayString();
        return name + " (" + identity.getUdn() + ")";
    }
}
