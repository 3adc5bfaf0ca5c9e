// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// What answers the actions sent to a stand-in service in place of the device on the network:
// it reads the inputs and sets the outputs, or a failure, on the invocation.
package org.fourthline.cling.model.action;

public interface ActionExecutor
{
    void execute(ActionInvocation invocation) throws Exception;
}
