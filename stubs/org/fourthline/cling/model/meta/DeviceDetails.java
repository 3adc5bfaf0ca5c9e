// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// What a device tells about itself: friendly name, model and presentation page.
package org.fourthline.cling.model.meta;

import java.net.URI;

public class DeviceDetails
{
    private final String friendlyName;
    private final ModelDetails modelDetails;
    private final URI presentationURI;

    public DeviceDetails(String friendlyName, ModelDetails modelDetails, URI presentationURI)
    {
        this.friendlyName = friendlyName;
        this.modelDetails = modelDetails;
        this.presentationURI = presentationURI;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public ModelDetails getModelDetails()
    {
        return modelDetails;
    }

    public URI getPresentationURI()
    {
        return presentationURI;
    }
}
