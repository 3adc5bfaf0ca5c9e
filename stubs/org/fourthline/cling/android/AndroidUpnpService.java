// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// What a bound AndroidUpnpServiceImpl hands to its clients: the registry, the control point and
// the configuration.
package org.fourthline.cling.android;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * There is no get() here for the whole UpnpService, which Cling offers.
 */
public interface AndroidUpnpService
{
    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
