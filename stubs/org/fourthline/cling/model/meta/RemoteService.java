// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A service of a remote device.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;

public class RemoteService extends Service
{
    public RemoteService(ServiceType serviceType, ServiceId serviceId)
    {
        super(serviceType, serviceId);
    }

    @Override
    public RemoteDevice getDevice()
    {
        return (RemoteDevice) super.getDevice();
    }
}
