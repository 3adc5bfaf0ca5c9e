// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// One action invocation handed to ControlPoint.execute, and what to do with its outcome.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;

/**
 * failure gets no UpnpResponse here; Cling passes one between the invocation and the message.
 */
public abstract class ActionCallback
{
    private final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation)
    {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation()
    {
        return actionInvocation;
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, String message);
}
