// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// The configuration of the stand-in service: it starts no threads or sockets, so shutdown has
// nothing to stop.
package org.fourthline.cling;

public class UpnpServiceConfiguration
{
    public void shutdown()
    {
    }
}
