// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A named action of a service with its input values, and after execution its output values or
// the reason it failed. Values are kept as strings, as UPnP carries them.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.meta.Service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inputs and outputs become strings through String.valueOf, so null is stored as the text "null",
 * and no value is checked against an argument type. Cling keeps typed argument values and rejects
 * ones that do not fit.
 */
public class ActionInvocation
{
    private final Service service;
    private final String actionName;
    private final Map<String, String> input = new LinkedHashMap<>();
    private final Map<String, String> output = new LinkedHashMap<>();
    private String failure;

    public ActionInvocation(Service service, String actionName)
    {
        this.service = service;
        this.actionName = actionName;
    }

    public Service getService()
    {
        return service;
    }

    public String getActionName()
    {
        return actionName;
    }

    public void setInput(String argumentName, Object value)
    {
        input.put(argumentName, String.valueOf(value));
    }

    public String getInput(String argumentName)
    {
        return input.get(argumentName);
    }

    public void setOutput(String argumentName, Object value)
    {
        output.put(argumentName, String.valueOf(value));
    }

    public String getOutput(String argumentName)
    {
        return output.get(argumentName);
    }

    public Map<String, String> getOutputMap()
    {
        return output;
    }

    public String getFailure()
    {
        return failure;
    }

    public void setFailure(String failure)
    {
        this.failure = failure;
    }
}
