// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// Searches the stand-in registry instead of the network, and carries out action invocations
// through the ActionExecutor of the target service, on the calling thread.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionExecutor;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;

/**
 * execute returns void, not the Future that Cling returns. An exception from the executor becomes
 * the failure text, using its message or else its toString. A failure the executor already set is
 * reported as it stands.
 */
public class ControlPoint
{
    private final Registry registry;

    public ControlPoint(Registry registry)
    {
        this.registry = registry;
    }

    /**
     * Every device the registry knows answers the search, so its listeners hear each one as added.
     */
    public void search()
    {
        for (RemoteDevice device : registry.getRemoteDevices()) {
            registry.addDevice(device);
        }
    }

    /**
     * Returns after the callback has been told of success or failure. A service without an
     * executor cannot be reached, which is a failure.
     */
    public void execute(ActionCallback callback)
    {
        ActionInvocation invocation = callback.getActionInvocation();
        ActionExecutor executor = invocation.getService().getActionExecutor();
        if (executor == null) {
            invocation.setFailure("Service " + invocation.getService().getServiceId() + " cannot be reached");
        } else {
            try {
                executor.execute(invocation);
            } catch (Exception e) {
                invocation.setFailure(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        if (invocation.getFailure() != null) {
            callback.failure(invocation, invocation.getFailure());
        } else {
            callback.success(invocation);
        }
    }
}
