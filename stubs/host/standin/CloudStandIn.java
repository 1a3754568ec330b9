/*
 * Stand-in for the SDK's cloud service (its auth server and API), which can't be had here. A small
 * HTTP server on loopback, on a port chosen at start, that answers the SDK's calls from the data in
 * stubs/host/cloud.json and from what the requests carry: it logs apps in, issues tokens, looks up
 * beacons and experiences, keeps the last pulse of each beacon and its pending commands.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

public class CloudStandIn {

    public static final String DATA_FILE = "stubs/host/cloud.json";

    private final HttpServer server;
    private final JsonObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> lastPulses = new ConcurrentHashMap<>();
    /** Each API call as "METHOD path?query", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The form of each successful login, in order. */
    public final List<Map<String, String>> logins = new ArrayList<>();

    private CloudStandIn() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/token", decoded(this::auth));
        server.createContext("/api/", decoded(this::api));
        server.start();
    }

    public static CloudStandIn start() throws IOException {
        return new CloudStandIn();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String authUrl() {
        return base() + "/oauth/token";
    }

    public String apiUrl() {
        return base() + "/api/";
    }

    public JsonObject app() {
        return data.getAsJsonArray("apps").get(0).getAsJsonObject();
    }

    public boolean issued(String token) {
        return tokens.contains(token);
    }

    /** Lets every token issued so far expire, as the service does with old tokens. */
    public void expireTokens() {
        tokens.clear();
    }

    public JsonObject lastPulse(String mac) {
        return lastPulses.get(mac.toLowerCase());
    }

    public synchronized List<String> pendingCommandIds() {
        List<String> ids = new ArrayList<>();
        for (JsonElement c : data.getAsJsonArray("commands")) {
            ids.add(c.getAsJsonObject().get("_id").getAsString());
        }
        return ids;
    }

    private void auth(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = parseQuery(new String(body(ex), StandardCharsets.UTF_8));
        if (header != null && header.startsWith("Basic ") && "POST".equals(ex.getRequestMethod())
                && "app_credentials".equals(form.get("grant_type")) && form.containsKey("device_id")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
            for (JsonElement a : data.getAsJsonArray("apps")) {
                JsonObject app = a.getAsJsonObject();
                if (credentials.equals(app.get("key").getAsString() + ":" + app.get("secret").getAsString())) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    synchronized (logins) {
                        logins.add(form);
                    }
                    JsonObject answer = new JsonObject();
                    answer.addProperty("accessToken", token);
                    answer.addProperty("grantType", "app_credentials");
                    send(ex, 200, answer);
                    return;
                }
            }
        }
        send(ex, 401, error("unauthorized"));
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        byte[] body = body(ex);
        if (header == null || !header.startsWith("Bearer ") || !tokens.contains(header.substring(7))) {
            send(ex, 401, error("unauthorized"));
            return;
        }
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String decoded = ex.getRequestURI().getQuery();
        requests.add(method + " " + path + (decoded == null ? "" : "?" + decoded));
        if ("GET".equals(method) && path.equals("beacons")) {
            JsonArray found = new JsonArray();
            String mac = query.containsKey("conditions")
                    ? JsonParser.parseString(query.get("conditions")).getAsJsonObject().get("mac").getAsString() : null;
            for (JsonElement b : data.getAsJsonArray("beacons")) {
                JsonObject beacon = b.getAsJsonObject();
                if (mac != null ? beacon.get("mac").getAsString().equalsIgnoreCase(mac)
                        : beacon.get("site").getAsString().equals(query.get("conditions[site]"))) {
                    found.add(beacon);
                }
            }
            send(ex, 200, found);
        } else if ("GET".equals(method) && path.startsWith("experiences/")) {
            JsonObject exp = find("experiences", "id", path.substring("experiences/".length()));
            send(ex, exp == null ? 404 : 200, exp == null ? error("no such experience") : exp);
        } else if ("POST".equals(method) && path.equals("pulse")) {
            pulse(ex, body);
        } else if ("DELETE".equals(method) && path.startsWith("commands/")) {
            JsonObject cmd = find("commands", "_id", path.substring("commands/".length()));
            if (cmd != null) {
                data.getAsJsonArray("commands").remove(cmd);
            }
            send(ex, cmd == null ? 404 : 200, cmd == null ? error("no such command") : cmd);
        } else {
            send(ex, 404, error("not found"));
        }
    }

    private void pulse(HttpExchange ex, byte[] body) throws IOException {
        JsonObject pulse = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String mac = pulse.get("mac").getAsString().toLowerCase();
        lastPulses.put(mac, pulse);
        JsonObject beacon = find("beacons", "mac", mac);
        JsonArray cmds = new JsonArray();
        JsonArray payloads = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("commands")) {
            if (c.getAsJsonObject().get("beacon").getAsString().equalsIgnoreCase(mac)) {
                cmds.add(c);
            }
        }
        if (beacon != null) {
            for (JsonElement id : beacon.getAsJsonArray("experiences")) {
                payloads.add(find("experiences", "id", id.getAsString()));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.add("cmds", cmds);
        answer.add("payloads", payloads);
        answer.addProperty("pulsedelay", beacon == null ? 60 : beacon.get("pulsedelay").getAsInt());
        send(ex, 200, answer);
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Answers 400 to a request whose body is not in the encoding that it declares. */
    private static HttpHandler decoded(HttpHandler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (ZipException e) {
                send(ex, 400, error("body not in its declared encoding"));
            }
        };
    }

    /** The request's body, decoded as its Content-Encoding says. */
    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                return new GZIPInputStream(in).readAllBytes();
            }
            return in.readAllBytes();
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
