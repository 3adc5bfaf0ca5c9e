// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A device type such as urn:schemas-upnp-org:device:MediaRenderer:1.
package org.fourthline.cling.model.types;

/**
 * Both equals and hashCode are inherited from Object, so two equal-looking types compare by
 * identity, unlike Cling's DeviceType.
 */
public class DeviceType
{
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version)
    {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getType()
    {
        return type;
    }

    public int getVersion()
    {
        return version;
    }

    public String getDisplayString()
    {
        return getType();
    }

    @Override
    public String toString()
    {
        return "urn:" + getNamespace() + ":device:" + getType() + ":" + getVersion();
    }
}
