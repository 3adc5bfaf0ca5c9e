// Stand-in device for the Cling UPnP stand-in (org.fourthline.cling), which no registry serves:
// a UPnP media renderer with AVTransport and RenderingControl services that keeps the URI, the
// transport state, the position, the volume and the mute it was sent and answers them back.
// A run puts it in AndroidUpnpServiceImpl.getSharedRegistry() with addDevice and reads it with the
// getters.
package org.fourthline.cling.standin;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.ServiceId;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.model.types.UDN;

import java.net.MalformedURLException;
import java.net.URL;

public class MediaRendererDevice extends RemoteDevice
{
    private String uri = "";
    private String transportState = "NO_MEDIA_PRESENT";
    private String position = "0:00:00";
    private int volume = 50;
    private boolean mute;

    public MediaRendererDevice(String friendlyName, String udn) throws MalformedURLException
    {
        super(new RemoteDeviceIdentity(new UDN(udn), new URL("http://127.0.0.1:49153/" + udn + "/description.xml")),
                new DeviceType("schemas-upnp-org", "MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ModelDetails("Stand-in media renderer", "Media renderer"), null),
                new RemoteService[] {
                        new RemoteService(new ServiceType("schemas-upnp-org", "AVTransport", 1), new ServiceId("upnp-org", "AVTransport")),
                        new RemoteService(new ServiceType("schemas-upnp-org", "RenderingControl", 1), new ServiceId("upnp-org", "RenderingControl"))
                });
        getServices()[0].setActionExecutor(this::transport);
        getServices()[1].setActionExecutor(this::rendering);
    }

    public synchronized String getUri()
    {
        return uri;
    }

    public synchronized String getTransportState()
    {
        return transportState;
    }

    public synchronized int getVolume()
    {
        return volume;
    }

    public synchronized boolean isMute()
    {
        return mute;
    }

    private synchronized void transport(ActionInvocation invocation)
    {
        // InstanceID is never read, so every instance id shares one state; a real AVTransport
        // service rejects instance ids it does not know.
        switch (invocation.getActionName()) {
            case "SetAVTransportURI":
                uri = invocation.getInput("CurrentURI");
                transportState = "STOPPED";
                position = "0:00:00";
                break;
            case "Play":
                requireMedia();
                transportState = "PLAYING";
                break;
            case "Pause":
                requireMedia();
                transportState = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                requireMedia();
                transportState = "STOPPED";
                position = "0:00:00";
                break;
            case "Seek":
                requireMedia();
                // Target is stored as sent and Unit is never read, where a real renderer checks
                // both against the seek modes it supports.
                position = invocation.getInput("Target");
                break;
            case "GetTransportInfo":
                invocation.setOutput("CurrentTransportState", transportState);
                invocation.setOutput("CurrentTransportStatus", "OK");
                invocation.setOutput("CurrentSpeed", 1);
                break;
            // Only Track, TrackURI and RelTime are set; the AVTransport action also returns the
            // track duration, track metadata, absolute time and counters.
            case "GetPositionInfo":
                invocation.setOutput("Track", uri.isEmpty() ? 0 : 1);
                invocation.setOutput("TrackURI", uri);
                invocation.setOutput("RelTime", position);
                break;
            default:
                throw new UnsupportedOperationException("401 Invalid Action: " + invocation.getActionName());
        }
    }

    private void requireMedia()
    {
        if (uri.isEmpty()) {
            throw new IllegalStateException("701 Transition not available: no media");
        }
    }

    private synchronized void rendering(ActionInvocation invocation)
    {
        // Channel is never read, so Master and every other channel share one volume and one mute.
        switch (invocation.getActionName()) {
            case "SetVolume":
                int desired = Integer.parseInt(invocation.getInput("DesiredVolume"));
                if (desired < 0 || desired > 100) {
                    throw new IllegalArgumentException("402 Invalid Args: volume " + desired);
                }
                volume = desired;
                break;
            case "GetVolume":
                invocation.setOutput("CurrentVolume", volume);
                break;
            case "SetMute":
                String desiredMute = invocation.getInput("DesiredMute");
                mute = desiredMute.equals("1") || desiredMute.equalsIgnoreCase("true");
                break;
            case "GetMute":
                invocation.setOutput("CurrentMute", mute ? 1 : 0);
                break;
            default:
                throw new UnsupportedOperationException("401 Invalid Action: " + invocation.getActionName());
        }
    }
}
