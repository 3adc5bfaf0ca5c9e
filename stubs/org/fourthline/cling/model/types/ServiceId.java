// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A service id such as urn:upnp-org:serviceId:AVTransport; getId() gives "AVTransport".
package org.fourthline.cling.model.types;

/**
 * Ids compare by identity here, while Cling's ServiceId compares by value.
 */
public class ServiceId
{
    private final String namespace;
    private final String id;

    public ServiceId(String namespace, String id)
    {
        this.namespace = namespace;
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return "urn:" + namespace + ":serviceId:" + id;
    }
}
