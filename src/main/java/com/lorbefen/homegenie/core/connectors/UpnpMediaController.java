/*
 * Drives one discovered UPnP device as a connector. Every command goes through invoke, whether it
 * is queued on the single-thread executor or run on the caller's thread. invoke splits the command
 * into method and decoded argument, picks the service with findService and fills an
 * ActionInvocation. execute then blocks on a latch until the bound UPnP service's control point
 * reports success or failure. The device is looked up by UDN through HomeGenieManager's
 * UpnpManager on every call and never cached, so a device that leaves discovery makes isConnected
 * false and later commands fail with "UPnP service not available".
 */
package com.lorbefen.homegenie.core.connectors;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.lorbefen.homegenie.R;
import com.lorbefen.homegenie.core.HomeGenieManager;
import com.lorbefen.homegenie.core.connectors.api.CommonApi;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.data.Module;
import com.lorbefen.homegenie.core.data.ModuleParameter;
import com.lorbefen.homegenie.core.data.ModuleType;
import com.lorbefen.homegenie.core.data.ParameterType;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenie.core.utility.UpnpManager;
import com.google.gson.Gson;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Connector for one UPnP/DLNA device found by discovery; SERVICE_ID holds the device UDN. Its
 * modules are the device's AVTransport (renderer) and ContentDirectory (media server) services,
 * addressed as "<serviceId>:<udn>". AvMedia.* commands become UPnP actions on those services; a
 * command argument is the URL-encoded text after the first "/".
 * Answers: Browse gives a JSON list of items (Id, Title, Class, Uri, CoverImage, Description),
 * GetItem one such item, GetTransportInfo and GetPositionInfo the action outputs as a JSON object,
 * GetVolume and GetMute {"ResponseValue": value}, every other command {"ResponseValue": "OK"}.
 */
public class UpnpMediaController extends ServiceConnector
{
    public static final String CONNECTOR_COMMON_NAME = "upnp.mediaserver";
    public static final String SERVICE_ADDRESS = "SERVICE_ADDRESS";
    public static final String SERVICE_ID = "SERVICE_ID";

    /**
     * Matched against a service's type, not its id, because volume and mute go to the device's
     * RenderingControl whatever the module's own service is.
     */
    private static final String RENDERING_CONTROL = "RenderingControl";

    /**
     * DIDL-Lite element names and the item fields they fill; only the first of each is kept.
     */
    private static final Map<String, String> DIDL_FIELDS = new HashMap<String, String>() {
        {
            // Namespace processing is on in parseDidl, so keys are local names: "dc:title" and
            // "upnp:albumArtURI" match "title" and "albumArtURI".
            put("title", "Title");
            put("class", "Class");
            put("res", "Uri");
            put("albumArtURI", "CoverImage");
            put("description", "Description");
        }
    };

    /**
     * One thread, so the commands of this device are carried out in the order they were sent.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpnpMediaController(Settings.ConnectorSettings settings) {
        super(settings);
    }

    @Override
    public String getCommonName() {
        return CONNECTOR_COMMON_NAME;
    }

    @Override
    public String getAddress() {
        // Read from the connector settings; nothing here checks it against the discovered device.
        return getSettings().getString(SERVICE_ADDRESS);
    }

    /**
     * Connected while discovery knows the device.
     */
    @Override
    public boolean isConnected() {
        return getDevice() != null;
    }

    /**
     * The device with the UDN of SERVICE_ID among those discovery has found, or null.
     */
    public RemoteDevice getDevice() {
        UpnpManager upnpManager = HomeGenieManager.getUpnpManager();
        // Without a UPnP manager every device counts as missing.
        if (upnpManager == null) {
            return null;
        }
        String udn = getSettings().getString(SERVICE_ID);
        // Iterates a copy rather than the manager's live list; the first device whose UDN
        // identifier string equals SERVICE_ID wins.
        for (RemoteDevice device : new ArrayList<RemoteDevice>(upnpManager.getDeviceList())) {
            if (device.getIdentity().getUdn().getIdentifierString().equals(udn)) {
                return device;
            }
        }
        return null;
    }

    /**
     * The services of the device, or null while the device is not found.
     */
    public RemoteService[] getServices() {
        RemoteDevice device = getDevice();
        // findService treats the null as no matching service.
        return (device != null ? device.getServices() : null);
    }

    /**
     * Gives every module of this connector the friendly name of the device, when it is found.
     */
    @Override
    public boolean configure() {
        RemoteDevice device = getDevice();
        // Updates only when the device, the manager, the details and the friendly name all exist;
        // configure returns true either way.
        if (device != null && getManager() != null && device.getDetails() != null && device.getDetails().getFriendlyName() != null) {
            for (Module module : getModules()) {
                // Stored as a UPnP_FriendlyName parameter stamped with the current time, passed
                // through the manager so each module is addressed by Domain and Address.
                getManager().updateServiceModule(this, module.Domain, module.Address, ParameterType.UPnP_FriendlyName, device.getDetails().getFriendlyName(), new Date());
            }
        }
        return true;
    }

    @Override
    public Uri getModuleIcon(Context context, Module module) {
        ModuleParameter moduleWidget = module.getParameter("Widget.DisplayIcon");
        // A non-empty Widget.DisplayIcon value is used as the icon URI as it stands.
        if (moduleWidget != null && moduleWidget.Value != null && !moduleWidget.Value.equals("")) {
            return Uri.parse(moduleWidget.Value);
        }
        // Otherwise the drawable id is put into a "res:/" URI: media receivers get their own icon,
        // all other device types the generic media one.
        int icon = (ModuleType.MediaReceiver.equals(module.DeviceType) ? R.drawable.icon_media_receiver : R.drawable.icon_media);
        return Uri.parse("res:/" + icon);
    }

    @Override
    public void control(final Module module, final String command, final RequestCallback requestCallback) {
        super.control(module, command, requestCallback);
        // Returns at once; the single thread keeps queued commands in order, and the callback runs
        // on that thread, not on the main thread.
        executor.execute(() -> {
            RequestResult result;
            try {
                result = invoke(module, command);
            } catch (InterruptedException e) {
                result = new RequestResult();
                result.ResponseBody = e.toString();
            }
            // Without a callback the command still runs and its result is dropped.
            if (requestCallback != null) {
                if (result.Success) {
                    requestCallback.onRequestSuccess(result);
                } else {
                    requestCallback.onRequestError(result);
                }
            }
        });
    }

    @Override
    public RequestResult control(Module module, String command) throws InterruptedException {
        super.control(module, command);
        // Runs on the caller's thread, so it is not ordered with commands queued through the
        // asynchronous control.
        return invoke(module, command);
    }

    /**
     * Carries out one AvMedia command on the module's service and waits for the answer. Volume and
     * mute go to the RenderingControl service of the same device.
     */
    private RequestResult invoke(Module module, String command) throws InterruptedException {
        RequestResult result = new RequestResult();
        // A limit of 2 splits only at the first "/", so later slashes stay in the argument; an
        // argument "00%3A01%3A30" decodes to "00:01:30".
        String[] request = command.split("/", 2);
        String method = request[0];
        // No "/" gives an empty argument, which Browse and GetItem turn into the root ObjectID
        // "0".
        String argument = (request.length > 1 ? Uri.decode(request[1]) : "");

        boolean rendering = method.equals(CommonApi.AvMedia_SetMute) || method.equals(CommonApi.AvMedia_GetMute)
                || method.equals(CommonApi.AvMedia_SetVolume) || method.equals(CommonApi.AvMedia_GetVolume);
        // The service id is the Address up to its first ":", so "AVTransport:<udn>" yields
        // "AVTransport"; an Address without ":" yields an empty id.
        String serviceId = module.Address.substring(0, Math.max(0, module.Address.indexOf(':')));
        // Passing null switches off one criterion in findService: rendering commands match by type
        // only, all others by the module's service id only.
        RemoteService service = findService(rendering ? null : serviceId, rendering ? RENDERING_CONTROL : null);
        if (service == null) {
            // Reached when the device is gone or has no such service; the text names the id or
            // type that was looked for.
            result.ResponseBody = "UPnP service not available: " + (rendering ? RENDERING_CONTROL : serviceId);
            return result;
        }

        ActionInvocation invocation;
        switch (method) {
            case CommonApi.AvMedia_Browse:
            case CommonApi.AvMedia_GetItem:
                invocation = new ActionInvocation(service, "Browse");
                invocation.setInput("ObjectID", argument.isEmpty() ? "0" : argument);
                // BrowseDirectChildren lists the object's children, while BrowseMetadata describes
                // the object itself, which is why GetItem keeps only the first entry.
                invocation.setInput("BrowseFlag", method.equals(CommonApi.AvMedia_Browse) ? "BrowseDirectChildren" : "BrowseMetadata");
                invocation.setInput("Filter", "*");
                invocation.setInput("StartingIndex", 0);
                // StartingIndex 0 with RequestedCount 0 asks the ContentDirectory for all children
                // in one answer.
                invocation.setInput("RequestedCount", 0);
                invocation.setInput("SortCriteria", "");
                break;
            case CommonApi.AvMedia_SetUri:
                invocation = transportAction(service, "SetAVTransportURI");
                invocation.setInput("CurrentURI", argument);
                invocation.setInput("CurrentURIMetaData", "");
                break;
            case CommonApi.AvMedia_Play:
                invocation = transportAction(service, "Play");
                invocation.setInput("Speed", 1);
                break;
            case CommonApi.AvMedia_Pause:
                invocation = transportAction(service, "Pause");
                break;
            case CommonApi.AvMedia_Stop:
                invocation = transportAction(service, "Stop");
                break;
            case CommonApi.AvMedia_Seek:
                invocation = transportAction(service, "Seek");
                // REL_TIME makes Target a position in the current track, given as text such as
                // "00:01:30".
                invocation.setInput("Unit", "REL_TIME");
                invocation.setInput("Target", argument);
                break;
            case CommonApi.AvMedia_GetTransportInfo:
                invocation = transportAction(service, "GetTransportInfo");
                break;
            case CommonApi.AvMedia_GetPositionInfo:
                invocation = transportAction(service, "GetPositionInfo");
                break;
            case CommonApi.AvMedia_SetMute:
                invocation = renderingAction(service, "SetMute");
                invocation.setInput("DesiredMute", argument);
                break;
            case CommonApi.AvMedia_GetMute:
                invocation = renderingAction(service, "GetMute");
                break;
            case CommonApi.AvMedia_SetVolume:
                invocation = renderingAction(service, "SetVolume");
                invocation.setInput("DesiredVolume", argument);
                break;
            case CommonApi.AvMedia_GetVolume:
                invocation = renderingAction(service, "GetVolume");
                break;
            default:
                result.ResponseBody = "Unknown command: " + method;
                return result;
        }

        // On failure the body is the message that execute stored on the invocation.
        if (!execute(invocation)) {
            result.ResponseBody = invocation.getFailure();
            return result;
        }

        Gson gson = new Gson();
        try {
            switch (method) {
                case CommonApi.AvMedia_Browse:
                    result.ResponseBody = gson.toJson(parseDidl(invocation.getOutput("Result")));
                    break;
                case CommonApi.AvMedia_GetItem:
                    List<Map<String, String>> items = parseDidl(invocation.getOutput("Result"));
                    // When no element matched, the body is the JSON text "null".
                    result.ResponseBody = gson.toJson(items.isEmpty() ? null : items.get(0));
                    break;
                case CommonApi.AvMedia_GetTransportInfo:
                case CommonApi.AvMedia_GetPositionInfo:
                    // All output arguments by name, such as the transport state or the current
                    // track position.
                    result.ResponseBody = gson.toJson(invocation.getOutputMap());
                    break;
                case CommonApi.AvMedia_GetMute:
                    result.ResponseBody = gson.toJson(Collections.singletonMap("ResponseValue", invocation.getOutput("CurrentMute")));
                    break;
                case CommonApi.AvMedia_GetVolume:
                    result.ResponseBody = gson.toJson(Collections.singletonMap("ResponseValue", invocation.getOutput("CurrentVolume")));
                    break;
                default:
                    result.ResponseBody = gson.toJson(Collections.singletonMap("ResponseValue", "OK"));
            }
            // Set only after the answer was turned into JSON, so a Result that cannot be parsed
            // leaves the command failed.
            result.Success = true;
        } catch (Exception e) {
            // A Result that is no DIDL-Lite document
            result.ResponseBody = e.toString();
        }
        return result;
    }

    /**
     * A service of the device by service id, or else by service type.
     */
    private RemoteService findService(String serviceId, String serviceType) {
        // Services are checked in the device's order, and the first one matching either criterion
        // is returned.
        RemoteService[] services = getServices();
        if (services != null) {
            for (RemoteService service : services) {
                // equals(null) is false, so a null argument never matches.
                if (service.getServiceId().getId().equals(serviceId) || service.getServiceType().getType().equals(serviceType)) {
                    return service;
                }
            }
        }
        return null;
    }

    private static ActionInvocation transportAction(RemoteService service, String actionName) {
        ActionInvocation invocation = new ActionInvocation(service, actionName);
        // InstanceID 0 is the standard default instance of AVTransport and RenderingControl.
        invocation.setInput("InstanceID", 0);
        return invocation;
    }

    private static ActionInvocation renderingAction(RemoteService service, String actionName) {
        ActionInvocation invocation = transportAction(service, actionName);
        // RenderingControl actions also need a Channel; "Master" is the master channel.
        invocation.setInput("Channel", "Master");
        return invocation;
    }

    /**
     * Sends the invocation through the control point of the bound UPnP service and waits until it
     * succeeds or fails. Returns false, with the reason set on the invocation, on failure.
     */
    private boolean execute(ActionInvocation invocation) throws InterruptedException {
        UpnpManager upnpManager = HomeGenieManager.getUpnpManager();
        AndroidUpnpService upnpService = (upnpManager != null ? upnpManager.getService() : null);
        // Without a bound service or control point, the failure is set on the invocation and
        // nothing is sent.
        if (upnpService == null || upnpService.getControlPoint() == null) {
            invocation.setFailure("UPnP service not bound");
            return false;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array, because the anonymous callback can only capture final locals; the
        // latch makes its write visible after await.
        final boolean[] success = new boolean[1];
        upnpService.getControlPoint().execute(new ActionCallback(invocation) {
            @Override
            public void success(ActionInvocation invocation) {
                success[0] = true;
                done.countDown();
            }

            @Override
            public void failure(ActionInvocation invocation, String message) {
                // The message is kept on the invocation, where invoke reads it for the answer.
                invocation.setFailure(message);
                done.countDown();
            }
        });
        // Waits without a time limit until one of the callbacks runs; an interrupt ends the wait
        // with InterruptedException.
        done.await();
        return success[0];
    }

    /**
     * The containers and items of a DIDL-Lite document, each as a map of the DIDL_FIELDS it has
     * plus its "Id".
     */
    private static List<Map<String, String>> parseDidl(String didl) throws Exception {
        List<Map<String, String>> items = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns local names, which DIDL_FIELDS and the
        // container and item checks rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(didl));
        Map<String, String> item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("container") || name.equals("item")) {
                    item = new LinkedHashMap<>();
                    // The id attribute is read without a namespace; when it is absent, Id is null.
                    item.put("Id", parser.getAttributeValue(null, "id"));
                    items.add(item);
                } else if (item != null && DIDL_FIELDS.containsKey(name) && !item.containsKey(DIDL_FIELDS.get(name))) {
                    // Fields count only inside an open container or item, and a second res element
                    // of the same item is ignored. nextText reads the element's text and moves to
                    // its end tag; an element with child elements throws, which invoke reports as
                    // a failure.
                    item.put(DIDL_FIELDS.get(name), parser.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && (parser.getName().equals("container") || parser.getName().equals("item"))) {
                // Closing the entry stops later elements from being credited to it.
                item = null;
            }
        }
        return items;
    }
}
