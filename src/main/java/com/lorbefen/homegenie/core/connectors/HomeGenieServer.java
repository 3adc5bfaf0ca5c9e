/*
 * Connects the app to a HomeGenie server through one Control client and reports connection status,
 * module updates and data errors to the manager. connect() first disconnects, then schedules a
 * one-second timer task that runs connectServer(). That method resumes the Control client and
 * merges server parameters into the local modules that match. Errors from that attempt, the
 * server-sent event stream or the websocket call connect() again unless the connector is paused.
 * Commands go as msgpack over the websocket when it is up, with replies matched by request id
 * through the shared pending list, and otherwise go over HTTP.
 */
package com.lorbefen.homegenie.core.connectors;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorbefen.homegenie.client.Control;
import com.lorbefen.homegenie.client.data.Event;
import com.lorbefen.homegenie.client.data.ModuleParameter;
import com.lorbefen.homegenie.client.eventsource.EventSourceListener;
import com.lorbefen.homegenie.client.httprequest.HttpRequest;
import com.lorbefen.homegenie.core.connectors.api.ConnectionStatus;
import com.lorbefen.homegenie.core.connectors.api.ConnectorCapability;
import com.lorbefen.homegenie.core.connectors.api.RawRequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestCallback;
import com.lorbefen.homegenie.core.connectors.api.RequestResult;
import com.lorbefen.homegenie.core.connectors.api.ServiceConnector;
import com.lorbefen.homegenie.core.connectors.homegenie.WebSocketClient;
import com.lorbefen.homegenie.core.data.Settings;
import com.lorbefen.homegenie.core.utility.Util;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okio.ByteString;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * Implements EventSourceListener so that configure() can register this object with Control as the
 * receiver of the server-sent event callbacks onSseConnect, onSseError and onSseEvent.
 */
public class HomeGenieServer extends ServiceConnector implements EventSourceListener {

    public static final String CONNECTOR_COMMON_NAME = "homegenie";
    public static final String DISPLAY_NAME = "HomeGenie";

    /**
     * Setting keys read by configure() and getAddress(); the websocket key also decides whether a
     * WebSocketClient is created.
     */
    public static final String SERVER_ADDRESS = "SERVER_ADDRESS";
    public static final String SERVER_USERNAME = "SERVER_USERNAME";
    public static final String SERVER_PASSWORD = "SERVER_PASSWORD";
    public static final String SERVER_USE_SSL = "SERVER_USE_SSL";
    public static final String SERVER_SSL_ACCEPT_ALL = "SERVER_SSL_ACCEPT_ALL";
    public static final String SERVER_USE_WEBSOCKET = "SERVER_USE_WEBSOCKET";

    protected static final String LOG_TAG = "HomeGenieServer";

    /**
     * Icon paths with this prefix are resolved to local drawables by getModuleIcon; getModuleIcon
     * strips its first five characters, "res:/", to get the drawable name.
     */
    static String packageResourcePrefix = "res:/icon_";
    /**
     * Icon paths with this prefix are fetched over HTTP from the server's base address and get a
     * connectorId query added.
     */
    static String serverResourcePrefix = "/hg/html/";

    /**
     * The single client that handles HTTP requests and the event stream; configure() sets it up,
     * connectServer() resumes it, and disconnect() and pause() pause it.
     */
    private Control hgControl;

    /**
     * At most one delayed connect attempt is pending, because startConnectTask() cancels the
     * previous one before it stores a new one.
     */
    private TimerTask connectTask;

    /**
     * Built once in the constructor; each WebSocketClient that configure() creates is handed this
     * same listener.
     */
    private final WebSocketClient.WebSocketListener webSocketListener;
    /**
     * Set again on every configure() and null when websockets are off; control() takes the
     * websocket path only when this is non-null.
     */
    private WebSocketClient websocketClient;

    /**
     * Pending websocket requests, added by control() and removed when the reply with the same
     * requestId arrives, or failed when the connection goes down. Used under its own lock.
     */
    private final ArrayList<WebSocketTaskResponse> webSocketTaskResponseList = new ArrayList<>();

    /**
     * Pool of twelve threads that runs connect() for resume() and websocket sends for control(),
     * so neither blocks the caller.
     */
    private Executor executor;

    // run by the delayed connect task
    private Runnable reconnectRunnable = () -> connectServer();

    /**
     * The listener is assigned before configure() runs because configure() passes it to a new
     * WebSocketClient; in the other order the client would get null.
     */
    public HomeGenieServer(Settings.ConnectorSettings settings) {
        super(settings);
        executor = Executors.newFixedThreadPool(12);
        hgControl = new Control();

        webSocketListener = new WebSocketClient.WebSocketListener() {

            @Override
            public void onWsConnect() {
                // Marks the connector as connected, which lets control() choose the websocket
                // path.
                setConnected(true);
                if (getManager() != null) {
                    getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.Connected);
                }
            }

            @Override
            public void onWsDisconnect() {
                // Tears the connection down and fails pending websocket requests, but schedules no
                // new attempt, unlike onWsError.
                disconnect();
            }

            @Override
            public void onWsError() {
                // A websocket error starts a full reconnect cycle unless the connector is paused.
                if (!isPaused()) {
                    connect();
                }
            }

            @Override
            public void onWsEvent(Event evt) {
                try {
                    Log.d(LOG_TAG, new Gson().toJson(evt));
                    // Events with Domain "#" are replies to commands sent by control(), with the
                    // request id carried in Source. A null Domain throws here, and the catch below
                    // only prints it.
                    if (evt.Domain.equals("#")) {
                        // control() adds entries from pool threads, so the list is read under its lock
                        synchronized (webSocketTaskResponseList) {
                            for (int i = 0; i < webSocketTaskResponseList.size(); i++) {
                                final WebSocketTaskResponse task = webSocketTaskResponseList.get(i);
                                // A reply that matches no pending entry is dropped without notice.
                                if (task != null && task.requestId != null && task.requestId.equals(evt.Source)) {
                                    RequestResult response = new RequestResult();
                                    response.ResponseBody = evt.Value;
                                    // delivered on the main thread, as the HTTP path delivers it
                                    if (task.callback != null) new Handler(Looper.getMainLooper()).post(() -> task.callback.onRequestSuccess(response));
                                    webSocketTaskResponseList.remove(task); // single-use
                                    // Returning right after the removal means the index loop never
                                    // goes on over the changed list.
                                    return;
                                }
                            }
                        }

                    } else {

                        if (getManager() != null) {
                            // The event is resolved to a local module by service id, domain and
                            // source; an unknown module is reported as DataError and its value is
                            // dropped.
                            com.lorbefen.homegenie.core.data.Module hgModule = getManager().getModule(getSettings().serviceId, evt.Domain, evt.Source);
                            if (hgModule != null) {
                                getManager().updateServiceModule(HomeGenieServer.this, hgModule.Domain, hgModule.Address, evt.Property, evt.Value, evt.Timestamp);
                                getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.Activity);
                            } else {
                                getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.DataError);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        configure();
    }

    /**
     * Cancelling also stops the task's own Timer through the cancel() override in
     * startConnectTask().
     */
    private void cancelConnectTask() {
        if(connectTask != null) try { connectTask.cancel(); } catch (Exception ignored) { }
    }

    /**
     * The disconnect comes first so that pending websocket requests fail, control() falls back to
     * HTTP and Control is paused before a new attempt starts one second later.
     */
    private void connect() {
        disconnect();
        startConnectTask();
    }

    /**
     * On error, unless paused, this calls connect(), so failed attempts repeat about once a
     * second until the connector is paused.
     */
    private void connectServer(){
        // Success only reports WaitingAck; Connected is reported later by onSseConnect or
        // onWsConnect once a live stream opens.
        hgControl.resume(new Control.DataUpdatedCallback() {

            @Override
            public void onRequestSuccess() {
                if (getManager() != null) {
                    getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.WaitingAck);
                }
                // A resume that returns no module list is reported as DataError and nothing is
                // merged.
                if (hgControl.getModules() != null) {

                    // merge locally our modules list with the one from server
                    for (com.lorbefen.homegenie.client.data.Module serverModule : hgControl.getModules()) {

                        // Only server modules already known locally are merged; server modules
                        // with no local match are skipped here.
                        com.lorbefen.homegenie.core.data.Module localModule = getModule(serverModule.Domain, serverModule.Address);
                        if (localModule != null) {
                            // add or update the parameters whose update time differs from the server's
                            for (ModuleParameter serverParameter : serverModule.Properties) {
                                boolean addUpdateParameter = true;
                                com.lorbefen.homegenie.core.data.ModuleParameter localParameter = localModule.getParameter(serverParameter.Name);
                                if (localParameter != null) {
                                    // The local parameter is kept when both update times are null,
                                    // or when the local time is set and the server time is null or
                                    // equal. Local T1 with server T2 updates it, local null with
                                    // server T2 updates it, and local T1 with server null keeps
                                    // it.
                                    if (localParameter.UpdateTime == null && serverParameter.UpdateTime == null ||
                                            localParameter.UpdateTime != null &&
                                                    (serverParameter.UpdateTime == null || localParameter.UpdateTime.equals(serverParameter.UpdateTime))) {
                                        addUpdateParameter = false;
                                    }
                                }
                                if (addUpdateParameter) {
                                    // setParameter returns the stored parameter, so the
                                    // description is copied onto the same object.
                                    com.lorbefen.homegenie.core.data.ModuleParameter updatedParameter = localModule.setParameter(serverParameter.Name, serverParameter.Value, serverParameter.UpdateTime);
                                    updatedParameter.Description = serverParameter.Description;
                                }
                            }
                        }
                    }

                }
                else if (getManager() != null) {
                    getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.DataError);
                }
            }

            @Override
            public void onRequestError(Control.ApiRequestResult response) {
                if (!isPaused()) {
                    if (getManager() != null) {
                        // A 401 is reported as AuthorizationError; other errors report
                        // ConnectionError only if the connector was connected. The connect() call
                        // then reports Offline through disconnect().
                        if (response.StatusCode == 401)
                            getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.AuthorizationError);
                        else if (isConnected())
                            getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.ConnectionError);
                    }
                    connect();
                }
            }
        });
    }

    /**
     * Order matters: cancel any pending attempt, clear the connected flag so control() uses HTTP,
     * fail the pending websocket requests, pause Control, then report Offline. An interrupt while
     * pausing is ignored.
     */
    private void disconnect() {
        cancelConnectTask();
        setConnected(false);
        // requests still waiting get no reply once the websocket is gone
        synchronized (webSocketTaskResponseList) {
            for (WebSocketTaskResponse task : webSocketTaskResponseList)
                if (task.callback != null) new Handler(Looper.getMainLooper()).post(() -> task.callback.onRequestError(new RequestResult()));
            webSocketTaskResponseList.clear();
        }
        try {
            hgControl.pause();
        } catch (InterruptedException e) {
        }
        if (getManager() != null) {
            getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.Offline);
        }
    }

    //region =========================  Network connection tasks  ====================================

    private void startConnectTask() {
        // Cancelling first keeps a single delayed attempt even when errors arrive in quick
        // succession.
        cancelConnectTask();
        // Each task has its own timer, ended when the task runs or is cancelled, so no timer
        // thread is left behind.
        final Timer timer = new Timer();
        connectTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer from inside run() ends its thread after this single run.
                timer.cancel();
                reconnectRunnable.run();
            }

            @Override
            public boolean cancel() {
                timer.cancel();
                return super.cancel();
            }
        };
        try {
            // One-second delay before connectServer(). Any exception from scheduling is swallowed,
            // which leaves no attempt pending.
            timer.schedule(connectTask, 1000L);
        } catch (Exception e) {
        }
    }

    //endregion

    //region ============================  *** Current server address details on HomeGenie ***  =============================

    @Override
    public String getName() {
        // Falls back to DISPLAY_NAME when the configured name is null or empty.
        return getSettings().name != null && !getSettings().name.isEmpty() ? getSettings().name : DISPLAY_NAME;
    }

    @Override
    public String getCommonName() {
        return CONNECTOR_COMMON_NAME;
    }

    @Override
    public String getAddress() {
        // Returns the raw configured address; the HTTP base used for icons and requests comes from
        // Control instead.
        return getSettings().getString(SERVER_ADDRESS);
    }

    @Override
    public String getBaseHttpAddress() {
        return hgControl.getHgBaseHttpAddress();
    }

    @Override
    public boolean hasCapability(ConnectorCapability.Capability capability) {
        // Reports only STATISTICS and EVENT_STREAM as supported; every other capability is false.
        return (capability == ConnectorCapability.Capability.STATISTICS
                || capability == ConnectorCapability.Capability.EVENT_STREAM);
    }

    //endregion

    //region ============================  Server module's icon handling  ====================================

    private static String getModuleIconResource(com.lorbefen.homegenie.core.data.Module module) {

        // Default icon, kept when no display icon is set and no known type or device type matches.
        String resource = packageResourcePrefix + "program.png";

        com.lorbefen.homegenie.core.data.ModuleParameter prop = module.getParameter("Widget.DisplayIcon");

        // Handle specific module icon first
        if (prop != null && prop.Value != null && !prop.Value.equals("")) {
            // A non-empty Widget.DisplayIcon wins over everything else and is served from the
            // server, for example value "pages/x.png" gives "/hg/html/pages/x.png".
            resource = serverResourcePrefix + prop.Value;

        } else {

            // handle common icons according to DiplasyModule type

            prop = module.getParameter("Widget.DisplayModule");
            com.lorbefen.homegenie.core.data.ModuleParameter propLevel = module.getParameter("Status.Level");
            com.lorbefen.homegenie.core.data.ModuleParameter propDoor = module.getParameter("Sensor.DoorWindow");

            // A missing display module or null value becomes "", which sends the lookup to the
            // DeviceType branch.
            String moduleType = prop != null && prop.Value != null ? prop.Value : "";
            String switchStatus = "off";
            double value = 0;
            double valueDoor = 0;

            // switchStatus is "" without Status.Level, "off" for level 0, and "on" for any other
            // number; for example level "0.5" gives "on" and so light_on.png for a dimmer.
            if (propLevel != null && propLevel.Value != null) {
                try {
                    // An unparsable level leaves value at 0, so the status reads "off".
                    value = Util.parseDouble(propLevel.Value);
                } catch (Exception e) {
                }
                switchStatus = value == 0 ? "off" : "on";
            } else switchStatus = "";

            // A Sensor.DoorWindow value overrides the status taken from Status.Level.
            if (propDoor != null && propDoor.Value != null) {
                try {
                    valueDoor = Util.parseDouble(propDoor.Value);
                } catch (Exception e) {
                }
                switchStatus = valueDoor == 0 ? "off" : "on";
            }

            if (!moduleType.equals("")) {

                if (moduleType.equals("homegenie/generic/status")) {
                    resource = packageResourcePrefix + "status.png";
                } else if (moduleType.equals("homegenie/generic/mediaserver")) {
                    resource = packageResourcePrefix + "media.png";
                } else if (moduleType.equals("homegenie/generic/mediareceiver")) {
                    resource = packageResourcePrefix + "media_receiver.png";
                } else if (moduleType.equals("homegenie/generic/sensor")) {
                    resource = packageResourcePrefix + "sensor.png";
                } else if (moduleType.equals("homegenie/generic/doorwindow")) {
                    // The door shows closed only when both the level and the door value are zero;
                    // either one non-zero shows it open.
                    resource = packageResourcePrefix + "door_" + (value == 0 && valueDoor == 0 ? "closed" : "open") + ".png";
                } else if (moduleType.equals("homegenie/generic/siren")) {
                    resource = packageResourcePrefix + "siren.png";
                } else if (moduleType.equals("homegenie/generic/securitysystem")) {
                    resource = packageResourcePrefix + "securitysystem.png";
                } else if (moduleType.equals("homegenie/generic/switch")) {
                    resource = packageResourcePrefix + "switch_" + switchStatus  + ".png";
                } else if (moduleType.equals("homegenie/generic/light") || moduleType.equals("homegenie/generic/dimmer") || moduleType.equals("homegenie/generic/colorlight") || moduleType.equals("zwave/fibaro/rgbw")) {
                    resource = packageResourcePrefix + "light_" + switchStatus + ".png";
                }

            } else {

                // handle default icons

                com.lorbefen.homegenie.core.data.Module.DeviceTypes deviceType = com.lorbefen.homegenie.core.data.Module.DeviceTypes.Switch;
                try {
                    // The DeviceType string must match an enum constant name exactly; a null or
                    // unknown name throws, is caught, and leaves Switch as the type.
                    deviceType = Enum.valueOf(com.lorbefen.homegenie.core.data.Module.DeviceTypes.class, module.DeviceType);
                } catch (Exception e) {
                }

                // Device types not listed here keep the default program.png.
                switch (deviceType) {
                    case Switch:
                        resource = packageResourcePrefix + "switch_" + switchStatus  + ".png";
                        break;

                    case Dimmer:
                    case Light:
                    case Color:
                        resource = packageResourcePrefix + "light_" + switchStatus + ".png";
                        break;

                    case Sensor:
                        resource = packageResourcePrefix + "sensor.png";
                        break;

                    case DoorWindow:
                        resource = packageResourcePrefix + "door_" + (switchStatus.equals("on") ? "open" : "closed") + ".png";
                        break;

                    case Temperature:
                    case Thermostat:
                        resource = packageResourcePrefix + "temperature.png";
                        break;

                    case Siren:
                        resource = packageResourcePrefix + "siren.png";
                        break;

                    case Fan:
                        resource = packageResourcePrefix + "fan.png";
                        break;

                    case Shutter:
                        resource = packageResourcePrefix + "shutters_" + (switchStatus.equals("on") ? "open" : "closed") + ".png";
                        break;

                }
            }
        }

        // Server paths get the module's provider id as connectorId, joined with "&" if a query
        // already exists: "/hg/html/a.png?v=2" becomes "/hg/html/a.png?v=2&connectorId=" followed
        // by the id.
        if (resource.startsWith(serverResourcePrefix)) {
            String imgUrl = resource.indexOf("?") > 0 ? resource + "&" : resource + "?";
            imgUrl += "connectorId=" + module.getProviderId();
            resource = imgUrl;
        }

        return resource;
    }

    @Override
    public Uri getModuleIcon(Context context, com.lorbefen.homegenie.core.data.Module module) {

        String iconUri = getModuleIconResource(module);
        if (iconUri.startsWith(packageResourcePrefix)) {
            // use resources
            String pkgName = context.getPackageName();
            // "res:/icon_switch_on.png" becomes "icon_switch_on" after removing ".png" and the
            // first five characters. getIdentifier returns 0 when no drawable has that name, which
            // gives "res:/0".
            iconUri = iconUri.replace(".png", "");
            iconUri = iconUri.substring(5);
            int resourceId = context.getResources().getIdentifier(iconUri, "drawable", pkgName);

            return Uri.parse("res:/" + resourceId);
        } else {
            // use http
            return Uri.parse(getBaseHttpAddress() + iconUri);
        }
    }

    //endregion

    //region ============================  HomeGenie Client ***  =============================

    @Override
    public boolean pause() {
        // Control is paused only when the base class reports a state change; otherwise false is
        // returned and nothing else happens.
        if (super.pause()) {
            try {
                hgControl.pause();
            } catch (InterruptedException e) {
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        if (super.resume()) {
            // connect() pauses Control and schedules the timer, so it runs on the pool and
            // resume() returns at once.
            executor.execute(() -> connect());
            return true;
        }
        return false;
    }

    @Override
    public boolean configure() {

        // The websocket port is fixed at 8188 and is set before the server details.
        hgControl.setWebSocketPort(8188);

        hgControl.setServer(
                getSettings().getString(SERVER_ADDRESS),
                getSettings().getString(SERVER_USERNAME),
                getSettings().getString(SERVER_PASSWORD),
                getSettings().getBool(SERVER_USE_SSL),
                getSettings().getBool(SERVER_SSL_ACCEPT_ALL),
                getSettings().getBool(SERVER_USE_WEBSOCKET));

        hgControl.setServerEventsListener(this);

        // A websocket client exists only when the setting is on; control() and onWsEvent replies
        // depend on it, while the event stream listener is registered either way.
        if (getSettings().getBool(SERVER_USE_WEBSOCKET)) {
            websocketClient = new WebSocketClient(webSocketListener);
            hgControl.setWebSocketListener(websocketClient);
        } else {
            websocketClient = null;
            hgControl.setWebSocketListener(null);
        }

        return true;
    }

    // Event source listener

    @Override
    public void onSseConnect() {
        Log.d(LOG_TAG, "SSE stream connected");
        setConnected(true);
        if (getManager() != null) {
            getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.Connected);
        }
    }

    @Override
    public void onSseError(String errorMessage) {
        Log.d(LOG_TAG, "SSE error: " + errorMessage);

        if (!isPaused()) {
            if (getManager() != null) {
                // An authorization failure is detected only by the text " 401 " inside the error
                // message.
                if (errorMessage.contains(" 401 ")) {
                    // unauthorized
                    getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.AuthorizationError);
                } else {
                    // suppose disconnected
                    if (isConnected()) {
                        getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.ConnectionError);
                    }
                }
            }
            // connect() disconnects first, then connects again after a delay.
            connect();
        }
    }

    @Override
    public void onSseEvent(com.lorbefen.homegenie.client.data.Module module, Event event) {
        try {
            // Control has already resolved the module; a null module means the event matched no
            // known module and is reported as DataError.
            Log.d(LOG_TAG, event.toString());
            if (getManager() != null) {
                if (module != null) {
                    getManager().updateServiceModule(HomeGenieServer.this, module.Domain, module.Address, event.Property, event.Value, event.Timestamp);
                    getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.Activity);
                } else {
                    getManager().updateServiceStatus(HomeGenieServer.this, ConnectionStatus.DataError);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getResource(String target, RawRequestCallback callback) {

        try {
            // Runs synchronously on the calling thread. Status codes from 400 up become an error
            // whose message is the code, for example "404". The body is fully buffered in memory
            // and handed over as a stream with its length.
            HttpRequest request = hgControl.getHttpGetRequest(target);
            int responseCode = request.code();
            if (responseCode >= 400) {
                callback.onRequestError(new HttpRequest.HttpRequestException(new IOException("" + responseCode)));
            } else {

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                try {
                    request.receive(os);
                    byte[] byteArray = os.toByteArray();
                    callback.onRequestSuccess(new ByteArrayInputStream(byteArray), byteArray.length);
                } catch (Exception e) {
                    callback.onRequestError(e);
                } finally {
                    try {
                        os.close();
                    } catch (Exception ignored) {}
                }
            }
        } catch (HttpRequest.HttpRequestException e) {
            callback.onRequestError(e);
        }
    }

    @Override
    public HttpRequest getHttpRequest(String url) {
        // Returns the prepared GET request without running it; the caller sends it and reads it.
        return hgControl.getHttpGetRequest(url);
    }

    @Override
    public void apiRequest(String apiCall, RequestCallback callback) {

        // Copies body, status and success flag from Control's result into a RequestResult; a null
        // callback means the result is dropped.
        hgControl.apiRequest(apiCall, new Control.ApiRequestCallback() {

            @Override
            public void onRequestSuccess(Control.ApiRequestResult response) {
                if (callback != null) {
                    RequestResult result = new RequestResult();
                    result.ResponseBody = response.ResponseBody;
                    result.StatusCode = response.StatusCode;
                    result.Success = response.Success;
                    callback.onRequestSuccess(result);
                }
            }

            @Override
            public void onRequestError(Control.ApiRequestResult response) {
                if (callback != null) {
                    RequestResult result = new RequestResult();
                    result.ResponseBody = response.ResponseBody;
                    result.StatusCode = response.StatusCode;
                    result.Success = response.Success;
                    callback.onRequestError(result);
                }
            }
        });
    }

    @Override
    public void apiRequest(String apiCall, String postData, RequestCallback callback) {

        // Same mapping as the GET variant, with postData sent as the request body.
        hgControl.apiRequest(apiCall, postData, new Control.ApiRequestCallback() {

            @Override
            public void onRequestSuccess(Control.ApiRequestResult response) {
                if (callback != null) {
                    RequestResult result = new RequestResult();
                    result.ResponseBody = response.ResponseBody;
                    result.StatusCode = response.StatusCode;
                    result.Success = response.Success;
                    callback.onRequestSuccess(result);
                }
            }

            @Override
            public void onRequestError(Control.ApiRequestResult response) {
                if (callback != null) {
                    RequestResult result = new RequestResult();
                    result.ResponseBody = response.ResponseBody;
                    result.StatusCode = response.StatusCode;
                    result.Success = response.Success;
                    callback.onRequestError(result);
                }
            }
        });
    }

    @Override
    public void control(final com.lorbefen.homegenie.core.data.Module module, final String command, final RequestCallback callback) {

        // The base class is called first, before any transport is chosen.
        super.control(module, command, callback);

        // Commands that start with "AvMedia." always go over HTTP, even when the websocket is up.
        ArrayList<String> wsExceptions = new ArrayList<>();
        wsExceptions.add("AvMedia.");
        boolean wsException = false;
        for (String ws : wsExceptions) {
            if (command.startsWith(ws)) {
                wsException = true;
                break;
            }
        }

        // The websocket path needs a client, a live connection and a command not in the list
        // above. Its reply arrives later through onWsEvent, or as an error when disconnect()
        // clears the list.
        if (websocketClient != null && isConnected() && !wsException) {
            // send the request over the websocket as a msgpack array [requestId, apiPath]
            executor.execute(() -> {
                MessagePack.PackerConfig config = new MessagePack.PackerConfig().withSmallStringOptimizationThreshold(256);
                MessageBufferPacker packer = config.newBufferPacker();
                // The reply's Source must equal this id; ids come from System.nanoTime so that
                // concurrent sends stay distinct.
                String requestId = "rid-" + System.nanoTime();
                String apiPath = module.Domain + "/" + module.Address + "/" + command;
                try {
                    // The message is a two-string array; for Domain "D", Address "7" and command
                    // "C" it is packed as [requestId, "D/7/C"].
                    packer.packArrayHeader(2);
                    packer.packString(requestId);
                    packer.packString(apiPath);
                    packer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    WebSocketTaskResponse task = new WebSocketTaskResponse();
                    task.callback = callback;
                    task.requestId = requestId;
                    // The entry is added before sending so that a fast reply on another thread can
                    // find it.
                    synchronized (webSocketTaskResponseList) {
                        webSocketTaskResponseList.add(task);
                    }
                    byte[] bytes = packer.toByteArray();
                    // If sending throws, the exception is only printed and the entry waits in the
                    // list until a reply or disconnect() removes it.
                    websocketClient.sendMessage(ByteString.of(bytes));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

        } else {
            // The HTTP fallback sends the same "Domain/Address/command" path through Control and
            // maps the result like apiRequest.
            hgControl.apiRequest(module.Domain + "/" + module.Address + "/" + command, new Control.ApiRequestCallback() {

                @Override
                public void onRequestSuccess(Control.ApiRequestResult response) {
                    if (callback != null) {
                        RequestResult result = new RequestResult();
                        result.ResponseBody = response.ResponseBody;
                        result.StatusCode = response.StatusCode;
                        result.Success = response.Success;
                        callback.onRequestSuccess(result);
                    }
                }

                @Override
                public void onRequestError(Control.ApiRequestResult response) {
                    if (callback != null) {
                        RequestResult result = new RequestResult();
                        result.ResponseBody = response.ResponseBody;
                        result.StatusCode = response.StatusCode;
                        result.Success = response.Success;
                        callback.onRequestError(result);
                    }
                }
            });
        }
    }

    @Override
    public RequestResult control(final com.lorbefen.homegenie.core.data.Module module, String command) throws InterruptedException {

        // Blocking variant: it builds the full URL from the base address plus "api/" and waits for
        // Control's reply on the calling thread.
        super.control(module, command);

        RequestResult requestResult = new RequestResult();
        String api_command = hgControl.getHgBaseHttpAddress() + "api/" + module.Domain + "/" + module.Address + "/" + command;
        Control.ApiRequestResult response = hgControl.apiRequest(api_command);
        requestResult.ResponseBody = response.ResponseBody;
        requestResult.StatusCode = response.StatusCode;
        requestResult.Success = response.Success;
        // An interrupted I/O reported inside the response body is raised as InterruptedException,
        // so callers can stop.
        if (requestResult.ResponseBody.contains("java.io.InterruptedIOException:")) {
            throw new InterruptedException(requestResult.ResponseBody);
        }
        return requestResult;
    }

    //endregion

    public class WebSocketTaskResponse {
        RequestCallback callback;
        String requestId;
    }

}
