// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A service type such as urn:schemas-upnp-org:service:AVTransport:1; getType() gives "AVTransport".
package org.fourthline.cling.model.types;

/**
 * Types compare by identity here, while Cling's ServiceType compares namespace, type and version.
 */
public class ServiceType
{
    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type, int version)
    {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}
