// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A service of a device, known by type and id. Its actions are answered by the ActionExecutor a
// run sets on it, since the stand-in has no network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.action.ActionExecutor;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;

public abstract class Service
{
    private final ServiceType serviceType;
    private final ServiceId serviceId;
    private ActionExecutor actionExecutor;
    Device device;

    protected Service(ServiceType serviceType, ServiceId serviceId)
    {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
    }

    public ServiceType getServiceType()
    {
        return serviceType;
    }

    public ServiceId getServiceId()
    {
        return serviceId;
    }

    public Device getDevice()
    {
        return device;
    }

    public ActionExecutor getActionExecutor()
    {
        return actionExecutor;
    }

    public void setActionExecutor(ActionExecutor actionExecutor)
    {
        this.actionExecutor = actionExecutor;
    }
}
