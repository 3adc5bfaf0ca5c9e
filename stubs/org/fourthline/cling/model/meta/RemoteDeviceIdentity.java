// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// The identity of a device on the network: its UDN and the URL of its description document.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDN;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity
{
    private final URL descriptorURL;

    public RemoteDeviceIdentity(UDN udn, URL descriptorURL)
    {
        super(udn);
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL()
    {
        return descriptorURL;
    }
}
