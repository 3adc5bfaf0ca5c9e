/*
 * Mirrors the server's modules and groups and runs its HTTP API. connect and resume run loadData
 * on a pool thread. loadData fetches both lists through trackedRequest, links group entries to
 * module objects, publishes the lists under the lock and posts the callback to the main thread.
 * resume then opens a websocket or a stream thread whose data lines update module properties in
 * place. The session counter and pendingCalls, guarded by this object's lock, let pause() cancel
 * work in flight and silence late results. setServer, the listeners and the port are read when
 * work starts, so set them before connect or resume.
 */
package com.lorbefen.homegenie.client;

/*
 * Server paths used by this class (<base> is "http(s)://<SERVER_ADDRESS>/", always ending with "/"):
 *   module list     GET <base>api/HomeAutomation.HomeGenie/Config/Modules.List
 *   group list      GET <base>api/HomeAutomation.HomeGenie/Config/Groups.List
 *   event stream    GET <base>api/HomeAutomation.HomeGenie/Logging/RealTime.EventStream/
 *                   (server-sent events, every "data:" line is one JSON Event)
 *   websocket       ws://<host of SERVER_ADDRESS>:<websocket port>/events (msgpack frames)
 *   API requests    GET or POST <base>api/<path>
 */

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorbefen.homegenie.client.data.Event;
import com.lorbefen.homegenie.client.data.Group;
import com.lorbefen.homegenie.client.data.Module;
import com.lorbefen.homegenie.client.data.ModuleParameter;
import com.lorbefen.homegenie.client.eventsource.EventSourceListener;
import com.lorbefen.homegenie.client.httprequest.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Client of the automation server's HTTP API. It loads the module and group lists, keeps the
 * module list up to date from the event stream and runs API requests.
 * Callbacks of connect, resume and the asynchronous apiRequest run on the main thread.
 */
public class Control {

    private static final String LOG_TAG = "Control";

    private static final String API_PREFIX = "api/";
    private static final String MODULES_LIST = "HomeAutomation.HomeGenie/Config/Modules.List";
    private static final String GROUPS_LIST = "HomeAutomation.HomeGenie/Config/Groups.List";
    private static final String EVENT_STREAM = "HomeAutomation.HomeGenie/Logging/RealTime.EventStream/";
    private static final String WEBSOCKET_PATH = "/events";

    private static final MediaType POST_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    // pause() waits at most this long for the event stream thread to end
    private static final long STREAM_STOP_TIMEOUT = 5000L;

    /**
     * Base client for every instance; clients derived from it with newBuilder reuse its connection
     * pool and dispatcher.
     */
    private static final OkHttpClient sharedClient = new OkHttpClient();

    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();

    private String baseAddress = "";
    private String username = "";
    private String password = "";
    /**
     * True only when SSL is on and accept-all was asked for; getHttpGetRequest reads it to set up
     * the other HTTP library the same way.
     */
    private boolean sslAcceptAll;
    private boolean useWebSocket;
    private int webSocketPort;

    private OkHttpClient httpClient = sharedClient;

    private EventSourceListener serverEventsListener;
    private WebSocketListener webSocketListener;

    private ArrayList<Module> modules;
    private ArrayList<Group> groups;

    // Incremented by pause(), so work started before a pause delivers nothing afterwards.
    private int session;
    // The calls pause() cancels: list loading and the event stream.
    private final ArrayList<Call> pendingCalls = new ArrayList<>();
    private Thread eventStreamThread;
    private WebSocketForwarder webSocketForwarder;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setServer(String address, String user, String password, boolean useSsl, boolean sslAcceptAll) {
        setServer(address, user, password, useSsl, sslAcceptAll, false);
    }

    public void setServer(String address, String user, String password, boolean useSsl, boolean sslAcceptAll, boolean useWebSocket) {
        this.baseAddress = (useSsl ? "https://" : "http://") + address + "/";
        this.username = user != null ? user : "";
        this.password = password != null ? password : "";
        this.sslAcceptAll = useSsl && sslAcceptAll;
        this.useWebSocket = useWebSocket;
        // Reset first, so an accept-all client from an earlier call is dropped when the new
        // settings do not ask for it.
        httpClient = sharedClient;
        if (useSsl && sslAcceptAll) {
            // accept any certificate and host name (self-signed server certificates)
            try {
                X509TrustManager trustAll = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{ trustAll }, new SecureRandom());
                httpClient = sharedClient.newBuilder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, sslSession) -> true)
                        .build();
            } catch (Exception e) {
                Log.d(LOG_TAG, "SSL accept-all not available: " + e);
            }
        }
    }

    public void setWebSocketPort(int port) {
        webSocketPort = port;
    }

    public void setServerEventsListener(EventSourceListener listener) {
        serverEventsListener = listener;
    }

    public void setWebSocketListener(WebSocketListener listener) {
        webSocketListener = listener;
    }

    /**
     * Ends with "/", so "api/..." can be appended.
     */
    public String getHgBaseHttpAddress() {
        return baseAddress;
    }

    /**
     * The server's modules, or null before they are loaded.
     */
    public ArrayList<Module> getModules() {
        return modules;
    }

    /**
     * The server's groups, or null before they are loaded.
     */
    public ArrayList<Group> getGroups() {
        return groups;
    }

    //region ============================  Connection  =============================

    /**
     * Loads the module and group lists.
     */
    public void connect(DataUpdatedCallback callback) {
        loadData(callback, false);
    }

    /**
     * Loads the module and group lists, then opens the event stream: the websocket when enabled
     * and a websocket listener is set, otherwise the server-sent events stream.
     */
    public void resume(DataUpdatedCallback callback) {
        loadData(callback, true);
    }

    /**
     * Cancels pending list loads and closes the event streams. Callers get no callback for what
     * was cancelled. Waits for the event stream thread to end.
     */
    public void pause() throws InterruptedException {
        // The lock is released before joining because readEventStream's finally block takes the
        // same lock; joining while holding it would stall until the timeout.
        Thread streamThread;
        synchronized (this) {
            // Any loadData, trackedRequest or openEventStream holding the old value now returns
            // early or drops its result.
            session++;
            for (Call call : pendingCalls) {
                // Cancelling makes a blocked execute() throw IOException with isCanceled() true,
                // which trackedRequest turns into null and readEventStream keeps silent about.
                call.cancel();
            }
            pendingCalls.clear();
            if (webSocketForwarder != null) {
                // Set before close, so the forwarder hides the resulting onClosing and onClosed;
                // if the socket has not opened yet, webSocket is null and onOpen closes it when it
                // arrives.
                webSocketForwarder.closedByControl = true;
                if (webSocketForwarder.webSocket != null) {
                    webSocketForwarder.webSocket.close(1000, null);
                }
                webSocketForwarder = null;
            }
            streamThread = eventStreamThread;
            eventStreamThread = null;
        }
        // The stream thread itself calls pause() from onSseError, it must not wait for itself.
        if (streamThread != null && streamThread != Thread.currentThread()) {
            // A thread still running after STREAM_STOP_TIMEOUT is left to end on its own.
            streamThread.join(STREAM_STOP_TIMEOUT);
        }
    }

    private void loadData(final DataUpdatedCallback callback, final boolean openEventStream) {
        // Captured before the task starts, so trackedRequest already sees a pause() that happens
        // between this call and the pool thread running.
        final int loadSession;
        synchronized (this) {
            loadSession = session;
        }
        executor.execute(() -> {
            ApiRequestResult result = loadModulesAndGroups(loadSession);
            if (result == null) {
                // cancelled by pause()
                return;
            }
            mainHandler.post(() -> {
                // pause() may run after the post but before this runnable: with session 3 captured
                // and pause making it 4, neither callback runs.
                if (!isSession(loadSession)) {
                    return;
                }
                if (result.Success) {
                    callback.onRequestSuccess();
                    if (openEventStream) {
                        // The callback itself may have called pause(), so openEventStream checks
                        // the session again under the lock.
                        openEventStream(loadSession);
                    }
                } else {
                    callback.onRequestError(result);
                }
            });
        });
    }

    /**
     * Returns the failed request's result, a successful result once both lists are loaded, or
     * null when cancelled.
     */
    private ApiRequestResult loadModulesAndGroups(int loadSession) {
        ApiRequestResult result = trackedRequest(baseAddress + API_PREFIX + MODULES_LIST, loadSession);
        if (result == null || !result.Success) {
            return result;
        }
        ArrayList<Module> serverModules;
        try {
            // A body of "null" or an empty body makes fromJson return null, which is handled below
            // as an empty list.
            serverModules = gson.fromJson(result.ResponseBody, new TypeToken<ArrayList<Module>>(){}.getType());
        } catch (JsonParseException e) {
            return parseError(result, e);
        }
        if (serverModules == null) serverModules = new ArrayList<>();

        result = trackedRequest(baseAddress + API_PREFIX + GROUPS_LIST, loadSession);
        if (result == null || !result.Success) {
            return result;
        }
        ArrayList<Group> serverGroups;
        try {
            serverGroups = gson.fromJson(result.ResponseBody, new TypeToken<ArrayList<Group>>(){}.getType());
        } catch (JsonParseException e) {
            return parseError(result, e);
        }
        if (serverGroups == null) serverGroups = new ArrayList<>();
        // group entries only carry Domain and Address: replace them with the listed modules
        for (Group group : serverGroups) {
            if (group.Modules == null) {
                group.Modules = new ArrayList<>();
            }
            for (int i = 0; i < group.Modules.size(); i++) {
                Module reference = group.Modules.get(i);
                // After this loop the groups hold the very Module objects of serverModules, so
                // onStreamData's property updates are seen through the groups too.
                group.Modules.set(i, reference != null ? findModule(serverModules, reference.Domain, reference.Address) : null);
            }
        }

        synchronized (this) {
            // A load that finished after pause() must not overwrite the lists; returning null
            // makes loadData stay silent.
            if (session != loadSession) {
                return null;
            }
            modules = serverModules;
            groups = serverGroups;
        }
        return result;
    }

    /**
     * Keeps the HTTP StatusCode of the answer whose body failed to parse, so a 200 status can come
     * with Success false.
     */
    private static ApiRequestResult parseError(ApiRequestResult result, JsonParseException e) {
        result.Success = false;
        result.ResponseBody = e.toString();
        return result;
    }

    /**
     * Needs an exact, case-sensitive match of both fields; a null list, as before the first load,
     * or a module with a null Domain or Address never matches.
     */
    private static Module findModule(ArrayList<Module> moduleList, String domain, String address) {
        if (moduleList != null) {
            for (Module module : moduleList) {
                if (module.Domain != null && module.Domain.equals(domain) && module.Address != null && module.Address.equals(address)) {
                    return module;
                }
            }
        }
        return null;
    }

    /**
     * A blocking GET that pause() can cancel. Returns null when cancelled.
     */
    private ApiRequestResult trackedRequest(String url, int requestSession) {
        Call call;
        try {
            call = httpClient.newCall(newRequest(url).build());
        } catch (IllegalArgumentException e) {
            return errorResult(e);
        }
        synchronized (this) {
            // The check and the registration share one lock with pause(): either the session bump
            // came first and nothing is sent, or the call is in the list when pause cancels it.
            if (session != requestSession) {
                return null;
            }
            pendingCalls.add(call);
        }
        try (Response response = call.execute()) {
            return toResult(response);
        } catch (IOException e) {
            // Only a cancel by pause() yields null; timeouts and connection errors become an error
            // result with StatusCode 0.
            return call.isCanceled() ? null : errorResult(e);
        } finally {
            synchronized (this) {
                pendingCalls.remove(call);
            }
        }
    }

    private synchronized boolean isSession(int value) {
        return session == value;
    }

    //endregion

    //region ============================  Event stream  =============================

    private synchronized void openEventStream(int streamSession) {
        // Being synchronized, this cannot interleave with pause(), so a stream it opens is
        // registered before pause can look for it.
        if (session != streamSession) {
            return;
        }
        // A missing websocket listener falls back to the SSE branch; if serverEventsListener is
        // also null, no stream is opened and nothing is reported.
        if (useWebSocket && webSocketListener != null) {
            HttpUrl url;
            try {
                // OkHttp names websocket URLs with http(s), "http" here is "ws"
                url = HttpUrl.get(baseAddress).newBuilder()
                        .scheme("http")
                        .port(webSocketPort)
                        .encodedPath(WEBSOCKET_PATH)
                        .build();
            } catch (IllegalArgumentException e) {
                webSocketListener.onFailure(null, e, null);
                return;
            }
            // newWebSocket connects in the background; the forwarder gets the socket in onOpen,
            // and storing the forwarder here lets pause() close it.
            webSocketForwarder = new WebSocketForwarder(webSocketListener);
            httpClient.newWebSocket(newRequest(url.toString()).build(), webSocketForwarder);
        } else if (serverEventsListener != null) {
            final EventSourceListener listener = serverEventsListener;
            final Call call;
            try {
                // A read timeout of 0 disables it, because the stream may stay silent between
                // events; the derived client still shares the base pool.
                call = httpClient.newBuilder()
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(newRequest(baseAddress + API_PREFIX + EVENT_STREAM)
                                .header("Accept", "text/event-stream")
                                .build());
            } catch (IllegalArgumentException e) {
                listener.onSseError(e.toString());
                return;
            }
            pendingCalls.add(call);
            // The read blocks for as long as the stream lives, on this dedicated thread, which
            // pause() joins.
            eventStreamThread = new Thread(() -> readEventStream(call, listener), "EventStream");
            eventStreamThread.start();
        }
    }

    private void readEventStream(Call call, EventSourceListener listener) {
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                // A call cancelled by pause() reports nothing, here and on the error paths below.
                if (!call.isCanceled()) {
                    listener.onSseError("HTTP " + response.code() + " " + response.message());
                }
                return;
            }
            listener.onSseConnect();
            BufferedSource source = response.body().source();
            String line;
            // Lines are handled one at a time: only "data:" lines count, other fields and blank
            // separators are skipped, and readUtf8Line returns null when the server closes the
            // stream.
            while ((line = source.readUtf8Line()) != null) {
                if (line.startsWith("data:")) {
                    // For "data: {...}" the five prefix characters are cut off and trim removes
                    // the space, leaving the JSON text.
                    onStreamData(line.substring(5).trim(), listener);
                }
            }
            if (!call.isCanceled()) {
                // A normal end of the body is still reported through onSseError, unless pause()
                // caused it.
                listener.onSseError("Event stream closed by the server");
            }
        } catch (IOException e) {
            if (!call.isCanceled()) {
                listener.onSseError(e.toString());
            }
        } finally {
            synchronized (this) {
                pendingCalls.remove(call);
            }
        }
    }

    /**
     * Applies the event to the module it refers to, then passes both to the listener.
     */
    private void onStreamData(String data, EventSourceListener listener) {
        Event event;
        try {
            event = gson.fromJson(data, Event.class);
        } catch (JsonParseException e) {
            Log.d(LOG_TAG, "Invalid event: " + data);
            return;
        }
        if (event == null) {
            return;
        }
        // Event.Source is matched against Module.Address within the same Domain; before the lists
        // load, modules is null and no module is found.
        Module module = findModule(modules, event.Domain, event.Source);
        if (module != null && event.Property != null) {
            ModuleParameter parameter = null;
            // The first property with the event's name is updated in place; an unknown name is
            // appended as a new parameter, so Properties grows with new names.
            for (ModuleParameter p : module.Properties) {
                if (event.Property.equals(p.Name)) {
                    parameter = p;
                    break;
                }
            }
            if (parameter == null) {
                parameter = new ModuleParameter();
                parameter.Name = event.Property;
                module.Properties.add(parameter);
            }
            parameter.Value = event.Value;
            parameter.UpdateTime = event.Timestamp;
        }
        // Called for every parsed event, also when no module matched (module null) or Property was
        // null (nothing updated).
        listener.onSseEvent(module, event);
    }

    /**
     * Hands websocket events to the caller's listener until pause() closes the socket; the close
     * that pause() starts is not reported.
     */
    private static class WebSocketForwarder extends WebSocketListener {

        private final WebSocketListener target;
        /**
         * Volatile because pause() sets it on its own thread while OkHttp's websocket thread reads
         * it in the callbacks.
         */
        volatile boolean closedByControl;
        volatile WebSocket webSocket;

        WebSocketForwarder(WebSocketListener target) {
            this.target = target;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            // pause() ran before the connection opened, so the socket is closed at once and the
            // caller never sees it.
            if (closedByControl) {
                webSocket.close(1000, null);
            } else {
                target.onOpen(webSocket, response);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (!closedByControl) target.onMessage(webSocket, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (!closedByControl) target.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (!closedByControl) target.onClosing(webSocket, code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (!closedByControl) target.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (!closedByControl) target.onFailure(webSocket, t, response);
        }
    }

    //endregion

    //region ============================  API requests  =============================

    /**
     * A GET of a full URL with the server's credentials.
     */
    public HttpRequest getHttpGetRequest(String url) {
        // This request does not go through httpClient, so the credentials and the accept-all
        // choice are applied again here; an empty username sends none.
        HttpRequest request = new HttpRequest(url, "GET");
        if (!username.isEmpty()) {
            request.basic(username, password);
        }
        if (sslAcceptAll) {
            request.trustAllCerts().trustAllHosts();
        }
        return request;
    }

    /**
     * Synchronous GET of a full URL. On the main thread the transfer runs on a worker thread and
     * this waits for it. A failed transfer gives the exception text as ResponseBody, so an
     * interrupted one contains "java.io.InterruptedIOException:".
     */
    public ApiRequestResult apiRequest(String url) throws InterruptedException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return executeRequest(url);
        }
        // Android refuses network I/O on the main thread, so the transfer moves to the executor
        // while the main thread still blocks in task.get().
        Future<ApiRequestResult> task = executor.submit(() -> executeRequest(url));
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Reached only if executeRequest throws an unchecked exception it does not catch; the
            // cause becomes the error text.
            return errorResult(e.getCause());
        } catch (InterruptedException e) {
            // cancel(true) interrupts the worker thread before the InterruptedException is passed
            // on to the caller.
            task.cancel(true);
            throw e;
        }
    }

    /**
     * Asynchronous GET of <base>api/<path>.
     */
    public void apiRequest(String path, ApiRequestCallback callback) {
        enqueue(path, null, callback);
    }

    /**
     * Asynchronous POST of postData to <base>api/<path>.
     */
    public void apiRequest(String path, String postData, ApiRequestCallback callback) {
        // A null postData is sent as an empty JSON-typed body, still as a POST.
        enqueue(path, RequestBody.create(postData != null ? postData : "", POST_MEDIA_TYPE), callback);
    }

    private void enqueue(String path, RequestBody postBody, final ApiRequestCallback callback) {
        Request request;
        try {
            // path is appended as given, query included: "a/b?x=1" gives "<base>api/a/b?x=1".
            Request.Builder builder = newRequest(baseAddress + API_PREFIX + path);
            if (postBody != null) {
                builder.post(postBody);
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            // Even this immediate failure is posted to the main thread, so the callback never runs
            // on the caller's stack.
            deliver(callback, errorResult(e));
            return;
        }
        // OkHttp runs these callbacks on its dispatcher threads; deliver moves the outcome to the
        // main thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, errorResult(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                ApiRequestResult result;
                try {
                    result = toResult(response);
                } catch (IOException e) {
                    result = errorResult(e);
                } finally {
                    response.close();
                }
                deliver(callback, result);
            }
        });
    }

    private void deliver(final ApiRequestCallback callback, final ApiRequestResult result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            // Success follows the HTTP status, so a 404 lands in onRequestError with StatusCode
            // 404 and the server's body.
            if (result.Success) {
                callback.onRequestSuccess(result);
            } else {
                callback.onRequestError(result);
            }
        });
    }

    private ApiRequestResult executeRequest(String url) {
        try {
            try (Response response = httpClient.newCall(newRequest(url).build()).execute()) {
                return toResult(response);
            }
        } catch (IOException | IllegalArgumentException e) {
            return errorResult(e);
        }
    }

    private Request.Builder newRequest(String url) {
        // Request.Builder.url throws IllegalArgumentException for a malformed or scheme-less URL,
        // for instance one built before setServer; every caller catches it.
        Request.Builder builder = new Request.Builder().url(url);
        if (!username.isEmpty()) {
            // Basic authentication is sent with every request up front; an empty username sends no
            // header.
            builder.header("Authorization", Credentials.basic(username, password));
        }
        return builder;
    }

    private static ApiRequestResult toResult(Response response) throws IOException {
        ApiRequestResult result = new ApiRequestResult();
        result.StatusCode = response.code();
        result.Success = response.isSuccessful();
        // string() reads the whole body into memory and decodes it with the response charset,
        // UTF-8 by default.
        result.ResponseBody = response.body() != null ? response.body().string() : "";
        return result;
    }

    /**
     * StatusCode stays 0, which tells a transport failure from an HTTP error; ResponseBody is the
     * exception's toString, its class name followed by the message.
     */
    private static ApiRequestResult errorResult(Throwable e) {
        ApiRequestResult result = new ApiRequestResult();
        result.Success = false;
        result.ResponseBody = String.valueOf(e);
        return result;
    }

    //endregion

    //region ============================  Dates  =============================

    /**
     * Reads dates given as epoch milliseconds (number or numeric string) or as ISO-8601 text,
     * e.g. "2024-05-01T10:20:30.1234567Z", "2024-05-01 10:20:30Z" or "2024-05-01T10:20:30+02:00".
     * Text without a zone is local time. Writes epoch milliseconds.
     */
    private static class DateAdapter extends TypeAdapter<Date> {

        /**
         * Groups: 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction, 8 zone; the
         * time, the seconds and the zone are optional, and the zone may be "Z", "+hh", "+hhmm" or
         * "+hh:mm".
         */
        private static final Pattern ISO_8601 = Pattern.compile(
                "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            if (token == JsonToken.NUMBER) {
                return new Date((long) in.nextDouble());
            }
            String text = in.nextString().trim();
            if (text.isEmpty()) {
                return null;
            }
            if (text.matches("-?\\d+")) {
                // Epoch milliseconds given as text, e.g. "1714558830000"; a leading minus allows
                // dates before 1970.
                return new Date(Long.parseLong(text));
            }
            Matcher m = ISO_8601.matcher(text);
            if (!m.matches()) {
                // This exception escapes fromJson, so one bad date fails a whole list load through
                // parseError or drops a single stream event.
                throw new JsonParseException("Invalid date: " + text);
            }
            TimeZone zone;
            String zoneText = m.group(8);
            if (zoneText == null) {
                zone = TimeZone.getDefault();
            } else if (zoneText.equals("Z")) {
                zone = TimeZone.getTimeZone("UTC");
            } else {
                // Drops the sign and colon, then rebuilds a GMT id: "+0530" gives "GMT+05:30",
                // "-03:00" gives "GMT-03:00" and "+02" gives "GMT+02:00".
                String digits = zoneText.substring(1).replace(":", "");
                zone = TimeZone.getTimeZone("GMT" + zoneText.charAt(0) + digits.substring(0, 2) + ":" + (digits.length() > 2 ? digits.substring(2) : "00"));
            }
            Calendar calendar = new GregorianCalendar(zone);
            // clear() zeroes all fields, so the milliseconds are 0 unless a fraction follows,
            // rather than taken from the current time.
            calendar.clear();
            // Calendar months count from 0, so "05" becomes 4; a missing hour, minute or second
            // counts as 0.
            calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
                    m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                    m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
            if (m.group(7) != null) {
                // fraction of a second, to milliseconds
                String fraction = (m.group(7) + "00").substring(0, 3);
                // For example "5" pads to "500", "12" to "120", and "1234567" is cut to "123";
                // digits past the third are dropped, not rounded.
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            }
            return calendar.getTime();
        }
    }

    //endregion

    //region ============================  Callback and result types  =============================

    public static class ApiRequestResult {
        public int StatusCode;
        public String ResponseBody = "";
        public boolean Success;
    }

    /**
     * Both methods run on the main thread, exactly one per asynchronous apiRequest, and none when
     * the callback is null.
     */
    public interface ApiRequestCallback {
        void onRequestSuccess(ApiRequestResult result);

        void onRequestError(ApiRequestResult result);
    }

    /**
     * Exactly one method runs per connect or resume, on the main thread, unless pause() came
     * first; onRequestError carries the failed list request's result.
     */
    public interface DataUpdatedCallback {
        void onRequestSuccess();

        void onRequestError(ApiRequestResult result);
    }

    //endregion
}
