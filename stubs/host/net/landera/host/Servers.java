package net.landera.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers that the app and the com.lanviza library talk to, on 127.0.0.1 at the
 * ports of the app's settings: the API server, the rules server, the category server, the log
 * server and the upload server. It answers from the data files in stubs/data and from what it was
 * sent before, keeps what it took so that a caller can see it, and prints a line per request.
 */
public class Servers {
    public static final int API_PORT = 18081, RULES_PORT = 18082, CATEGORY_PORT = 18083, LOG_PORT = 18084, UPLOAD_PORT = 18085;
    private static Servers running;

    private final JsonObject codes = read("enrollment_codes.json").getAsJsonObject();
    private final JsonObject profiles = read("profiles.json").getAsJsonObject();
    private final JsonObject categories = read("categories.json").getAsJsonObject();
    private final JsonArray backgroundDomains = read("background_domains.json").getAsJsonArray();
    private final List<HttpServer> servers = new ArrayList<>();

    /** Enrolled devices by id: their enrollment code, push token and, once authenticated, token. */
    public final Map<String, JsonObject> devices = new HashMap<>();
    /** What the devices sent: check-ins, device information, data usage and logs, by device id. */
    public final Map<String, List<JsonObject>> checkIns = new HashMap<>();
    public final Map<String, List<JsonObject>> deviceInformation = new HashMap<>();
    public final Map<String, List<JsonObject>> dataUsage = new HashMap<>();
    public final Map<String, List<JsonObject>> logs = new HashMap<>();
    /** Uploaded files by session token: name to content. */
    public final Map<String, Map<String, byte[]>> uploads = new HashMap<>();

    private interface Handler {
        Object[] handle(String method, String path, String token, byte[] body, String contentType);
    }

    /** Starts the servers once in this program; later calls give the running ones. */
    public static synchronized Servers start() throws IOException {
        if (running == null) {
            Servers servers = new Servers();
            servers.listen(API_PORT, "api", servers::api);
            servers.listen(RULES_PORT, "rules", servers::rules);
            servers.listen(CATEGORY_PORT, "category", servers::category);
            servers.listen(LOG_PORT, "log", servers::log);
            servers.listen(UPLOAD_PORT, "upload", servers::upload);
            running = servers;
        }
        return running;
    }

    private static JsonElement read(String name) {
        try {
            Path path = Paths.get(System.getProperty("user.dir"), "stubs", "data", name);
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Missing server data " + name, e);
        }
    }

    private void listen(int port, final String name, final Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> respond(name, handler, exchange));
        server.start();
        servers.add(server);
    }

    private void respond(String name, Handler handler, HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        URI uri = exchange.getRequestURI();
        Object[] answer;
        try {
            synchronized (this) {
                answer = handler.handle(exchange.getRequestMethod(), uri.getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body.toByteArray(),
                        exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        } catch (RuntimeException e) {
            answer = reply(400, "error", "Bad request: " + e.getMessage());
        }
        byte[] text = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("[" + name + " server] " + exchange.getRequestMethod() + " " + uri.getPath() + " -> " + answer[0]);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], text.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(text);
        }
    }

    private static Object[] reply(int code, Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return new Object[]{code, object};
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void keep(Map<String, List<JsonObject>> kept, String id, JsonObject value) {
        kept.computeIfAbsent(id, k -> new ArrayList<>()).add(value);
    }

    private boolean codeValid(String code) {
        return code != null && codes.has(code)
                && !LocalDate.now().isAfter(LocalDate.parse(codes.getAsJsonObject(code).get("expires").getAsString()));
    }

    private String deviceOfToken(String token) {
        for (Map.Entry<String, JsonObject> device : devices.entrySet()) {
            if (token != null && device.getValue().has("token") && token.equals(device.getValue().get("token").getAsString())) {
                return device.getKey();
            }
        }
        return null;
    }

    private Object[] api(String method, String path, String token, byte[] body, String contentType) {
        String[] parts = path.split("/");
        if (method.equals("POST") && path.equals("/devices")) {
            JsonObject request = json(body);
            String code = request.has("enrollment_code") ? request.get("enrollment_code").getAsString() : null;
            if (!codeValid(code) || !request.has("gcm_token")) {
                return reply(422, "error", "The enrollment code is invalid or expired");
            }
            String id = "device-" + (devices.size() + 1);
            JsonObject device = new JsonObject();
            device.addProperty("enrollment_code", code);
            device.add("gcm_token", request.get("gcm_token"));
            devices.put(id, device);
            return reply(201, "id", id);
        }
        if (parts.length < 3 || !parts[1].equals("devices") || !devices.containsKey(parts[2])) {
            return reply(404, "error", "No such device");
        }
        String id = parts[2];
        JsonObject device = devices.get(id);
        if (parts.length == 4 && parts[3].equals("authenticate") && method.equals("POST")) {
            JsonObject request = json(body);
            if (!request.has("enrollment_code") || !request.get("enrollment_code").getAsString().equals(device.get("enrollment_code").getAsString())
                    || !codeValid(device.get("enrollment_code").getAsString())) {
                return reply(401, "error", "Not authenticated");
            }
            device.addProperty("token", UUID.randomUUID().toString());
            return reply(200, "token", device.get("token").getAsString());
        }
        if (!id.equals(deviceOfToken(token))) {
            return reply(401, "error", "Not authenticated");
        }
        if (parts.length == 3 && method.equals("DELETE")) {
            devices.remove(id);
            return reply(200, "success", "true");
        }
        if (parts.length == 4 && method.equals("POST")) {
            Map<String, List<JsonObject>> kept = parts[3].equals("check_in") ? checkIns
                    : parts[3].equals("device_information") ? deviceInformation
                    : parts[3].equals("data_usage") ? dataUsage : null;
            if (kept != null) {
                JsonObject request = json(body);
                keep(kept, id, request);
                return reply(200, "success", true, "count", kept.get(id).size());
            }
        }
        return reply(404, "error", "Unknown request");
    }

    private Object[] rules(String method, String path, String token, byte[] body, String contentType) {
        if (path.equals("/nsprofiles/background_domains.json")) {
            return new Object[]{200, backgroundDomains};
        }
        String code = path.substring(1);
        if (method.equals("GET") && profiles.has(code) && codeValid(code)) {
            return new Object[]{200, profiles.get(code)};
        }
        return reply(404, "error", "No profile for " + code);
    }

    private Object[] category(String method, String path, String token, byte[] body, String contentType) {
        String domain = path.substring(1);
        if (domain.isEmpty() || domain.contains("/")) {
            return reply(404, "error", "Not a domain");
        }
        // A domain not in the data is uncategorized.
        return reply(200, "domain", domain, "category_code", categories.has(domain) ? categories.get(domain).getAsInt() : 0);
    }

    private Object[] log(String method, String path, String token, byte[] body, String contentType) {
        if (!method.equals("POST") || !path.equals("/android")) {
            return reply(404, "error", "Unknown request");
        }
        String id = deviceOfToken(token);
        if (id == null) {
            return reply(401, "error", "Unknown token");
        }
        JsonArray records = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement record : records) {
            if (!record.getAsJsonObject().has("domain")) {
                return reply(422, "error", "A record has no domain");
            }
        }
        for (JsonElement record : records) {
            keep(logs, id, record.getAsJsonObject());
        }
        return reply(200, "success", true, "received", records.size());
    }

    private Object[] upload(String method, String path, String token, byte[] body, String contentType) {
        if (!method.equals("POST") || !path.equals("/upload") || contentType == null || !contentType.contains("boundary=")) {
            return reply(404, "error", "Unknown request");
        }
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (name.equals("file")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String session = fields.get("sessionToken");
        String name = fields.get("name");
        if (session == null || session.isEmpty() || session.equals("null")) {
            return reply(200, "status", "fail", "message", "No session token");
        }
        if (name == null || file == null) {
            return reply(200, "status", "fail", "message", "No file or name");
        }
        Map<String, byte[]> files = uploads.computeIfAbsent(session, k -> new HashMap<>());
        if (files.containsKey(name)) {
            return reply(200, "status", "fail", "message", name + " was already sent in this session");
        }
        files.put(name, file);
        return reply(200, "status", "ok", "url", "http://127.0.0.1:" + UPLOAD_PORT + "/files/" + session + "/" + name);
    }
}
