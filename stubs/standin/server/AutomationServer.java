/*
 * A plain stand-in for the automation server that the app's server connector talks to. The real
 * server commands other machines, so it is not rebuilt here: this one only keeps modules, groups
 * and a little system configuration loaded from a JSON data file, changes module parameters on
 * each command it receives and sends every change as an event on its server-sent events stream
 * and on its websocket port (msgpack frames). Nothing it returns is canned: answers come from the
 * data file and the commands received since it started.
 *
 * Start:  java standin.server.AutomationServer <httpPort> <websocketPort> <dataFile> [<user> <password>]
 * In-process: AutomationServer.start(httpPort, websocketPort, dataFile, user, password), stop().
 * It listens on 127.0.0.1 only. With a user set, every request needs Basic credentials, else 401.
 *
 * Paths (under http://127.0.0.1:<httpPort>/):
 *   api/HomeAutomation.HomeGenie/Config/Modules.List            JSON list of modules
 *   api/HomeAutomation.HomeGenie/Config/Groups.List             JSON list of groups ({Domain, Address} module entries)
 *   api/HomeAutomation.HomeGenie/Config/Modules.Get/<d>/<a>     one module
 *   api/HomeAutomation.HomeGenie/Config/Modules.ParameterSet/<d>/<a>/<name>/<value>
 *   api/HomeAutomation.HomeGenie/Config/Modules.StatisticsGet/<d>/<a>/<name>
 *   api/HomeAutomation.HomeGenie/Config/System.Configure/System.Info | Location.Set (POST) | System.TimeSet/<ms>
 *   api/HomeAutomation.HomeGenie/Automation/Scheduling.List | Scheduling.Templates   JSON lists (data file "Schedules", "ScheduleTemplates")
 *   api/HomeAutomation.HomeGenie/Automation/Scheduling.Update/<name> (POST schedule JSON) | Scheduling.Delete/<name>
 *   api/HomeAutomation.HomeGenie/Automation/Scheduling.ListOccurrences/<hours>/<"yyyy-MM-dd HH:mm:ss">/<cron>
 *   api/HomeAutomation.HomeGenie/Logging/RealTime.EventStream/  server-sent events, one JSON event per "data:" line
 *   api/<any>/Automation/Programs.Toggle/<address>[/...]        module HomeAutomation.HomeGenie.Automation/<address>
 *   api/<Domain>/<Address>/<Command>[/<args>]                   module commands (Control.*, Thermostat.*, Events.List, Camera.GetPicture,
 *                                                               AvMedia.Play|Pause|Stop (AvMedia.TransportState), AvMedia.SetVolume|GetVolume (AvMedia.Volume))
 *   hg/html/<file>                                               files of the "html" folder beside the data file
 *   ws://127.0.0.1:<websocketPort>/events                        websocket: binary msgpack frames
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutomationServer {

    static final String EVENT_STREAM = "HomeAutomation.HomeGenie/Logging/RealTime.EventStream";
    static final String PROGRAMS_DOMAIN = "HomeAutomation.HomeGenie.Automation";
    private static final int HISTORY_LIMIT = 100;

    // the data file's layout; module and parameter fields are named as the client reads them
    static class Data {
        List<Module> Modules = new ArrayList<>();
        List<Group> Groups = new ArrayList<>();
        JsonObject System = new JsonObject();
        List<JsonObject> Schedules = new ArrayList<>();
        List<JsonObject> ScheduleTemplates = new ArrayList<>();
    }

    static class Module {
        String Name, Domain, Address, Description, DeviceType;
        List<Parameter> Properties = new ArrayList<>();
    }

    static class Parameter {
        String Name, Value, Description, UpdateTime;
    }

    static class Group {
        String Name, Wallpaper;
        List<ModuleReference> Modules = new ArrayList<>();
    }

    static class ModuleReference {
        String Domain, Address;
    }

    static class Event {
        String Timestamp;
        double UnixTimestamp;
        String Domain, Source, Description, Property, Value;
    }

    static class HistoryEntry {
        String Domain, Address, Name, Parameter, Value, Timestamp;
    }

    static class StatValue {
        String Timestamp;
        double UnixTimestamp;
        double Value;
    }

    static class Reply {
        final int code;
        final String contentType;
        final byte[] body;

        Reply(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int code, String json) {
            return new Reply(code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final Gson gson = new GsonBuilder().create();
    private final Data data;
    private final File htmlFolder;
    private final String expectedAuthorization;
    private final HttpServer httpServer;
    private final WebSocketEndpoint webSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<OutputStream> streamClients = new CopyOnWriteArrayList<>();
    // every parameter change, oldest first, for Events.List and statistics
    private final List<Event> history = new ArrayList<>();
    // System.TimeSet moves the server clock by this much
    private long clockOffset;
    // every value each module parameter has had since start (the data file's value first), by "Domain/Address/Name"
    private final java.util.Map<String, List<StatValue>> parameterHistory = new java.util.HashMap<>();

    private AutomationServer(int httpPort, int webSocketPort, File dataFile, String user, String password) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            // The data file is only read; module, location and schedule changes stay in memory,
            // while the real server writes its configuration back to its files.
            data = gson.fromJson(reader, Data.class);
        }
        htmlFolder = new File(dataFile.getAbsoluteFile().getParentFile(), "html");
        expectedAuthorization = user == null || user.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + (password != null ? password : "")).getBytes(StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(executor);
        try {
            webSocket = new WebSocketEndpoint(loopback, webSocketPort, this);
        } catch (IOException e) {
            // the websocket port is taken: free the HTTP port again
            httpServer.stop(0);
            executor.shutdownNow();
            throw e;
        }
        recordInitialValues();
    }

    /**
     * Starts the stand-in on 127.0.0.1. Port 0 picks a free port (see getHttpPort). user null or
     * empty turns the credentials check off.
     */
    public static AutomationServer start(int httpPort, int webSocketPort, File dataFile, String user, String password) throws IOException {
        AutomationServer server = new AutomationServer(httpPort, webSocketPort, dataFile, user, password);
        server.httpServer.start();
        server.webSocket.start();
        return server;
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public int getWebSocketPort() {
        return webSocket.getPort();
    }

    public void stop() {
        for (OutputStream client : streamClients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        streamClients.clear();
        webSocket.stop();
        httpServer.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: AutomationServer <httpPort> <websocketPort> <dataFile> [<user> <password>]");
            System.exit(2);
        }
        AutomationServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
                args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : "");
        System.out.println("Automation server stand-in on http://127.0.0.1:" + server.getHttpPort()
                + "/ and ws://127.0.0.1:" + server.getWebSocketPort() + "/events");
    }

    boolean isAuthorized(String authorizationHeader) {
        return expectedAuthorization == null || expectedAuthorization.equals(authorizationHeader);
    }

    //region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"automation server\"");
                send(exchange, Reply.json(401, "{\"ResponseValue\":\"Unauthorized\"}"));
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/api/")) {
                String apiPath = path.substring(5);
                if (apiPath.equals(EVENT_STREAM) || apiPath.equals(EVENT_STREAM + "/")) {
                    openEventStream(exchange);
                    return;
                }
                byte[] postData = readAll(exchange.getRequestBody());
                send(exchange, execute(apiPath, new String(postData, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/hg/html/")) {
                send(exchange, readFile(htmlFolder, decode(path.substring(9))));
            } else {
                send(exchange, notFound(path));
            }
        } catch (RuntimeException e) {
            send(exchange, Reply.json(500, responseValue(e.toString())));
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private void openEventStream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        // a comment line, so the client sees the stream open at once
        out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        streamClients.add(out);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private Reply readFile(File folder, String relativePath) {
        try {
            File file = new File(folder, relativePath).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
                return notFound(relativePath);
            }
            String type = Files.probeContentType(file.toPath());
            return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return notFound(relativePath);
        }
    }

    //endregion

    //region Commands

    /**
     * Runs one API path (without "api/") as the HTTP handler and the websocket share it.
     */
    synchronized Reply execute(String apiPath, String postData) {
        String[] raw = apiPath.split("/");
        List<String> segments = new ArrayList<>();
        for (String segment : raw) {
            segments.add(decode(segment));
        }
        while (!segments.isEmpty() && segments.get(segments.size() - 1).isEmpty()) {
            segments.remove(segments.size() - 1);
        }
        if (segments.size() < 3) {
            return notFound(apiPath);
        }
        String command = segments.get(2);
        List<String> args = segments.subList(3, segments.size());
        if (segments.get(0).equals("HomeAutomation.HomeGenie") && segments.get(1).equals("Config")) {
            return config(command, args, postData);
        }
        if (segments.get(0).equals("HomeAutomation.HomeGenie") && segments.get(1).equals("Automation") && command.startsWith("Scheduling.")) {
            return scheduling(command, args, postData);
        }
        if (command.equals("Programs.Toggle")) {
            Module program = args.isEmpty() ? null : findModule(PROGRAMS_DOMAIN, args.get(0));
            if (program == null) {
                return notFound(apiPath);
            }
            // Only the Program.Status parameter flips; no program code runs, unlike the real
            // server, which starts or stops the automation program itself.
            String status = getValue(program, "Program.Status");
            setParameter(program, "Program.Status", "Running".equals(status) ? "Idle" : "Running");
            return ok();
        }
        Module module = findModule(segments.get(0), segments.get(1));
        if (module == null) {
            return notFound(apiPath);
        }
        return control(module, command, args);
    }

    private Reply config(String command, List<String> args, String postData) {
        switch (command) {
            case "Modules.List":
                return Reply.json(200, gson.toJson(data.Modules));
            case "Groups.List":
                return Reply.json(200, gson.toJson(data.Groups));
            case "Modules.Get": {
                Module module = args.size() >= 2 ? findModule(args.get(0), args.get(1)) : null;
                return module != null ? Reply.json(200, gson.toJson(module)) : notFound(command);
            }
            case "Modules.ParameterSet": {
                Module module = args.size() >= 4 ? findModule(args.get(0), args.get(1)) : null;
                if (module == null) {
                    return notFound(command);
                }
                setParameter(module, args.get(2), args.get(3));
                return ok();
            }
            case "Modules.StatisticsGet": {
                Module module = args.size() >= 3 ? findModule(args.get(0), args.get(1)) : null;
                return module != null ? Reply.json(200, statistics(module, args.get(2))) : notFound(command);
            }
            case "System.Configure":
                return systemConfigure(args, postData);
            default:
                return notFound(command);
        }
    }

    private Reply systemConfigure(List<String> args, String postData) {
        String option = args.isEmpty() ? "" : args.get(0);
        switch (option) {
            case "System.Info": {
                JsonObject info = data.System.deepCopy();
                info.addProperty("LocalTime", formatDate(new Date(now()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                return Reply.json(200, gson.toJson(info));
            }
            case "Location.Set": {
                JsonObject posted = JsonParser.parseString(postData).getAsJsonObject();
                JsonObject location = new JsonObject();
                location.add("name", posted.get("name"));
                location.add("latitude", posted.get("latitude"));
                location.add("longitude", posted.get("longitude"));
                if (!data.System.has("Configuration")) {
                    data.System.add("Configuration", new JsonObject());
                }
                data.System.getAsJsonObject("Configuration").add("Location", location);
                if (posted.has("timeZoneId")) {
                    data.System.add("TimeZoneId", posted.get("timeZoneId"));
                }
                return ok();
            }
            case "System.TimeSet":
                if (args.size() < 2) {
                    return notFound(option);
                }
                clockOffset = Long.parseLong(args.get(1)) - System.currentTimeMillis();
                return ok();
            default:
                return notFound(option);
        }
    }

    private Reply control(Module module, String command, List<String> args) {
        switch (command) {
            case "Control.On":
                setParameter(module, "Status.Level", "1");
                return ok();
            case "Control.Off":
                setParameter(module, "Status.Level", "0");
                return ok();
            case "Control.Toggle":
                setParameter(module, "Status.Level", parseNumber(getValue(module, "Status.Level")) == 0 ? "1" : "0");
                return ok();
            case "Control.Level":
                if (args.isEmpty()) break;
                setParameter(module, "Status.Level", number(parseNumber(args.get(0)) / 100d));
                return ok();
            case "Control.ColorHsb": {
                if (args.isEmpty()) break;
                String[] hsb = args.get(0).split(",");
                if (hsb.length < 3) break;
                setParameter(module, "Status.ColorHsb", hsb[0] + "," + hsb[1] + "," + hsb[2]);
                setParameter(module, "Status.Level", number(parseNumber(hsb[2])));
                return ok();
            }
            case "Control.ArmHome":
            case "Control.ArmAway":
                setParameter(module, "HomeGenie.SecurityArmed", command.substring("Control.Arm".length()));
                setParameter(module, "Status.Level", "1");
                return ok();
            case "Control.Disarm":
                setParameter(module, "HomeGenie.SecurityArmed", "Disarmed");
                setParameter(module, "HomeGenie.SecurityTriggered", "0");
                setParameter(module, "Status.Level", "0");
                return ok();
            case "Thermostat.SetPointSet":
                if (args.size() < 2) break;
                setParameter(module, "Thermostat.SetPoint." + args.get(0), number(parseNumber(args.get(1))));
                return ok();
            case "Thermostat.ModeSet":
                if (args.isEmpty()) break;
                setParameter(module, "Thermostat.Mode", args.get(0));
                return ok();
            case "Thermostat.FanModeSet":
                if (args.isEmpty()) break;
                setParameter(module, "Thermostat.FanMode", args.get(0));
                return ok();
            case "Events.List":
                return Reply.json(200, gson.toJson(recentEvents(module)));
            case "Camera.GetPicture":
                // The picture is a file beside the data file, where the real server fetches it
                // from the camera.
                return readFile(new File(htmlFolder, "camera"), module.Address + ".jpg");
            case "AvMedia.Play":
                setParameter(module, "AvMedia.TransportState", "PLAYING");
                return ok();
            case "AvMedia.Pause":
                setParameter(module, "AvMedia.TransportState", "PAUSED_PLAYBACK");
                return ok();
            case "AvMedia.Stop":
                setParameter(module, "AvMedia.TransportState", "STOPPED");
                return ok();
            case "AvMedia.SetVolume":
                if (args.isEmpty()) break;
                setParameter(module, "AvMedia.Volume", number(parseNumber(args.get(0))));
                return ok();
            case "AvMedia.GetVolume":
                return Reply.json(200, responseValue(getValue(module, "AvMedia.Volume") != null ? getValue(module, "AvMedia.Volume") : "0"));
            default:
                break;
        }
        return Reply.json(400, responseValue("Unknown command or missing arguments: " + command));
    }

    //endregion

    //region Modules and events

    private Module findModule(String domain, String address) {
        for (Module module : data.Modules) {
            if (domain.equals(module.Domain) && address.equals(module.Address)) {
                return module;
            }
        }
        return null;
    }

    private static String getValue(Module module, String name) {
        for (Parameter parameter : module.Properties) {
            if (name.equals(parameter.Name)) {
                return parameter.Value;
            }
        }
        return null;
    }

    /**
     * Sets the parameter (adding it when missing) and sends the change to every client.
     */
    private void setParameter(Module module, String name, String value) {
        Parameter parameter = null;
        for (Parameter p : module.Properties) {
            if (name.equals(p.Name)) {
                parameter = p;
                break;
            }
        }
        if (parameter == null) {
            parameter = new Parameter();
            parameter.Name = name;
            module.Properties.add(parameter);
        }
        long time = now();
        parameter.Value = value;
        parameter.UpdateTime = formatDate(new Date(time), "yyyy-MM-dd HH:mm:ss'Z'");
        recordValue(module, parameter, time);

        Event event = new Event();
        event.Timestamp = parameter.UpdateTime;
        event.UnixTimestamp = time;
        event.Domain = module.Domain;
        event.Source = module.Address;
        event.Description = module.Name;
        event.Property = name;
        event.Value = value;
        history.add(event);
        if (history.size() > HISTORY_LIMIT) {
            history.remove(0);
        }
        broadcast(event);
    }

    private void broadcast(Event event) {
        byte[] line = ("data: " + gson.toJson(event) + "\n\n").getBytes(StandardCharsets.UTF_8);
        for (OutputStream client : streamClients) {
            try {
                client.write(line);
                client.flush();
            } catch (IOException e) {
                // the client went away
                streamClients.remove(client);
                try {
                    client.close();
                } catch (IOException ignored) {
                }
            }
        }
        webSocket.sendToAll(pack(event, new Date((long) event.UnixTimestamp)));
    }

    /**
     * The websocket frame of an event: a msgpack array [Timestamp (timestamp extension -1, 64-bit
     * form), UnixTimestamp, Domain, Source, Description, Property, Value].
     */
    static byte[] pack(Event event, Date timestamp) {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            long millis = timestamp.getTime();
            long seconds = Math.floorDiv(millis, 1000L);
            long nanos = Math.floorMod(millis, 1000L) * 1000000L;
            packer.packArrayHeader(7);
            packer.packExtensionTypeHeader((byte) -1, 8);
            packer.writePayload(java.nio.ByteBuffer.allocate(8).putLong((nanos << 34) | seconds).array());
            packer.packDouble(event.UnixTimestamp);
            packString(packer, event.Domain);
            packString(packer, event.Source);
            packString(packer, event.Description);
            packString(packer, event.Property);
            packString(packer, event.Value);
            packer.flush();
            return packer.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void packString(MessageBufferPacker packer, String value) throws IOException {
        packer.packString(value != null ? value : "");
    }

    /**
     * The reply to a websocket request: an event of Domain "#" whose Source is the request id and
     * whose Value is the response body.
     */
    byte[] packReply(String requestId, Reply reply) {
        Event event = new Event();
        long time = now();
        event.UnixTimestamp = time;
        event.Domain = "#";
        event.Source = requestId;
        event.Description = "";
        event.Property = "Response";
        event.Value = reply.text();
        return pack(event, new Date(time));
    }

    private List<HistoryEntry> recentEvents(Module module) {
        List<HistoryEntry> entries = new ArrayList<>();
        for (Event event : history) {
            if (!event.Domain.equals(module.Domain) || !event.Source.equals(module.Address)) continue;
            HistoryEntry entry = new HistoryEntry();
            entry.Domain = event.Domain;
            entry.Address = event.Source;
            entry.Name = event.Description;
            entry.Parameter = event.Property;
            entry.Value = event.Value;
            entry.Timestamp = event.Timestamp;
            entries.add(entry);
        }
        return entries;
    }

    private void recordInitialValues() {
        long time = now();
        for (Module module : data.Modules) {
            for (Parameter parameter : module.Properties) {
                recordValue(module, parameter, time);
            }
        }
    }

    /**
     * Keeps a numeric value in the parameter's history (other values have no statistics).
     */
    private void recordValue(Module module, Parameter parameter, long time) {
        double number;
        try {
            number = Double.parseDouble(parameter.Value);
        } catch (NumberFormatException | NullPointerException e) {
            return;
        }
        StatValue value = new StatValue();
        value.Value = number;
        value.UnixTimestamp = time;
        value.Timestamp = formatDate(new Date(time), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Values live only in this map, at most 100 per parameter, and are gone after stop, where
        // the real server logs statistics to a database file.
        List<StatValue> values = parameterHistory.computeIfAbsent(module.Domain + "/" + module.Address + "/" + parameter.Name, k -> new ArrayList<>());
        values.add(value);
        if (values.size() > HISTORY_LIMIT) {
            values.remove(0);
        }
    }

    /**
     * The parameter's history, newest first, with its current, previous, last non-zero and last
     * zero value.
     */
    private String statistics(Module module, String parameterName) {
        List<StatValue> values = new ArrayList<>(parameterHistory.getOrDefault(module.Domain + "/" + module.Address + "/" + parameterName, new ArrayList<>()));
        java.util.Collections.reverse(values);
        JsonObject result = new JsonObject();
        result.add("History", gson.toJsonTree(values));
        result.addProperty("HistoryLimit", HISTORY_LIMIT);
        StatValue lastOn = null, lastOff = null;
        for (StatValue value : values) {
            if (value.Value == 0 && lastOff == null) lastOff = value;
            if (value.Value != 0 && lastOn == null) lastOn = value;
        }
        result.add("Current", gson.toJsonTree(values.isEmpty() ? null : values.get(0)));
        result.add("Last", gson.toJsonTree(values.size() > 1 ? values.get(1) : null));
        result.add("LastOn", gson.toJsonTree(lastOn));
        result.add("LastOff", gson.toJsonTree(lastOff));
        return gson.toJson(result);
    }

    //endregion

    //region Schedules

    /**
     * Scheduling.List, .Templates, .Update/<name> (POST: the schedule's JSON), .Delete/<name> and
     * .ListOccurrences/<hours>/<start "yyyy-MM-dd HH:mm:ss" in the server's zone>/<cron>.
     */
    private Reply scheduling(String command, List<String> args, String postData) {
        switch (command) {
            case "Scheduling.List":
                return Reply.json(200, gson.toJson(data.Schedules));
            case "Scheduling.Templates":
                return Reply.json(200, gson.toJson(data.ScheduleTemplates));
            case "Scheduling.Update": {
                if (args.isEmpty() || args.get(0).isEmpty()) {
                    return Reply.json(400, responseValue("Missing schedule name"));
                }
                JsonObject schedule = JsonParser.parseString(postData).getAsJsonObject();
                schedule.addProperty("Name", args.get(0));
                JsonObject existing = findSchedule(args.get(0));
                if (existing != null) {
                    data.Schedules.set(data.Schedules.indexOf(existing), schedule);
                } else {
                    // The schedule is only stored; nothing here runs its actions when the cron
                    // expression comes due, as the real scheduler does.
                    data.Schedules.add(schedule);
                }
                return ok();
            }
            case "Scheduling.Delete": {
                JsonObject existing = args.isEmpty() ? null : findSchedule(args.get(0));
                if (existing == null) {
                    return notFound(command);
                }
                data.Schedules.remove(existing);
                return ok();
            }
            case "Scheduling.ListOccurrences": {
                if (args.size() < 3) {
                    return Reply.json(400, responseValue("Missing arguments: " + command));
                }
                java.time.ZoneId zone = CronSchedule.zone(data.System.has("TimeZoneId") ? data.System.get("TimeZoneId").getAsString() : null);
                java.time.ZonedDateTime start;
                try {
                    start = java.time.LocalDateTime.parse(args.get(1), java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(zone);
                } catch (java.time.format.DateTimeParseException e) {
                    return Reply.json(400, responseValue("Bad start date: " + args.get(1)));
                }
                JsonObject result = new JsonObject();
                result.addProperty("StartDate", formatDate(Date.from(start.toInstant()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
                try {
                    result.add("Occurrences", gson.toJsonTree(new CronSchedule(args.get(2)).occurrences(start, Integer.parseInt(args.get(0)))));
                } catch (RuntimeException e) {
                    return Reply.json(400, responseValue("Bad cron expression: " + e.getMessage()));
                }
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                list.add(result);
                return Reply.json(200, gson.toJson(list));
            }
            default:
                return notFound(command);
        }
    }

    private JsonObject findSchedule(String name) {
        for (JsonObject schedule : data.Schedules) {
            if (schedule.has("Name") && name.equals(schedule.get("Name").getAsString())) {
                return schedule;
            }
        }
        return null;
    }

    //endregion

    //region Helpers

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static String formatDate(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static double parseNumber(String text) {
        try {
            return text != null ? Double.parseDouble(text.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String number(double value) {
        String text = new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
        return text.equals("-0") ? "0" : text;
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private Reply ok() {
        return Reply.json(200, responseValue("OK"));
    }

    private Reply notFound(String what) {
        return Reply.json(404, responseValue("Not found: " + what));
    }

    private String responseValue(String value) {
        JsonObject result = new JsonObject();
        result.addProperty("ResponseValue", value);
        return gson.toJson(result);
    }

    //endregion
}
