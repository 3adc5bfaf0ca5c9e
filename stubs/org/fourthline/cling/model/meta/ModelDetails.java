// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// The model a device reports: its name and description.
package org.fourthline.cling.model.meta;

public class ModelDetails
{
    private final String modelName;
    private final String modelDescription;

    public ModelDetails(String modelName, String modelDescription)
    {
        this.modelName = modelName;
        this.modelDescription = modelDescription;
    }

    public String getModelName()
    {
        return modelName;
    }

    public String getModelDescription()
    {
        return modelDescription;
    }
}
