// Stand-in for the Cling UPnP library (org.fourthline.cling), which no registry serves.
// A bound Android service whose binder is an AndroidUpnpService. There is no network: the
// registry is one for the whole process, and a run puts devices in it with
// AndroidUpnpServiceImpl.getSharedRegistry().addDevice(...), before or after binding.
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

/**
 * The registry and control point are static, so every instance and binding shares them and they
 * outlive onDestroy. Cling instead builds a fresh UpnpService in onCreate and shuts it down in
 * onDestroy.
 */
public class AndroidUpnpServiceImpl extends Service
{
    private static final Registry registry = new Registry();
    private static final ControlPoint controlPoint = new ControlPoint(registry);

    private final UpnpServiceConfiguration configuration = new UpnpServiceConfiguration();
    private final Binder binder = new Binder();

    public static Registry getSharedRegistry()
    {
        return registry;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService
    {
        @Override
        public UpnpServiceConfiguration getConfiguration()
        {
            return configuration;
        }

        @Override
        public Registry getRegistry()
        {
            return registry;
        }

        @Override
        public ControlPoint getControlPoint()
        {
            return controlPoint;
        }
    }
}
