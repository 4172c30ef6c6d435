/*
 * Stand-in for the ad API server, the tracking server and the Thumbor image server that the SDK
 * talks to (with NtpResponder for the NTP server). It listens on 127.0.0.1 only and does the work
 * from what it is sent: it registers devices, checks ApiAuth signatures, filters the ads of
 * ads.json, keeps tracked events and serves the placeholder images of images/.
 */
package com.jaldatec.stubs.adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.pollexor.Thumbor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AdServer {

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final NtpResponder ntp;
    private final String thumborKey;
    private final JsonArray ads;
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private AdServer(int httpPort, int ntpPort, String thumborKey) throws IOException {
        this.thumborKey = thumborKey;
        try (InputStream in = AdServer.class.getResourceAsStream("/ads.json")) {
            ads = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        ntp = new NtpResponder(ntpPort);
    }

    /**
     * Starts the HTTP server and the NTP responder on 127.0.0.1; a port of 0 takes any free port.
     */
    public static AdServer start(int httpPort, int ntpPort, String thumborKey) throws IOException {
        AdServer server = new AdServer(httpPort, ntpPort, thumborKey);
        server.http.start();
        server.ntp.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public int getNtpPort() {
        return ntp.getPort();
    }

    public void stop() {
        http.stop(0);
        ntp.stop();
    }

    /**
     * The events tracked for one device, in the order they came.
     */
    public List<JsonObject> eventsOf(String deviceId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject event : events) {
            if (deviceId.equals(event.get("device_id").getAsString())) {
                result.add(event);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/v1/ad_requests") && method.equals("POST")) {
                register(exchange);
            } else if (path.startsWith("/v1/")) {
                JsonObject device = authorizedDevice(exchange);
                if (device == null) {
                    send(exchange, 401, error(401, "unauthorized", "Authorization", "bad signature"));
                } else if (path.equals("/v1/ads/rotation") && method.equals("GET")) {
                    rotation(exchange);
                } else if (path.equals("/v1/ad_trackers") && method.equals("POST")) {
                    track(exchange, device);
                } else {
                    send(exchange, 404, error(404, "not_found", "path", path));
                }
            } else if (method.equals("GET")) {
                thumbor(exchange, path);
            } else {
                send(exchange, 404, error(404, "not_found", "path", path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(400, "invalid", "body", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
        String appId = body.has("app_id") ? body.get("app_id").getAsString() : "";
        if (appId.trim().isEmpty()) {
            send(exchange, 200, error(422, "blank", "app_id", "can't be blank"));
            return;
        }
        byte[] secret = new byte[20];
        random.nextBytes(secret);
        JsonObject device = new JsonObject();
        device.addProperty("id", UUID.randomUUID().toString());
        device.addProperty("token", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));

        JsonObject stored = device.deepCopy();
        stored.addProperty("app_id", appId);
        stored.add("device", body.get("device"));
        devices.put(device.get("id").getAsString(), stored);
        System.out.println("registered device=" + device.get("id").getAsString() + " app=" + appId);
        send(exchange, 200, object(device));
    }

    /**
     * The device whose token signed "id,app id,path?query,X-Date" into the Authorization header,
     * or null.
     */
    private JsonObject authorizedDevice(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("X-Date");
        if (authorization == null || date == null || !authorization.startsWith("ApiAuth ")) {
            return null;
        }
        String[] idAndSignature = authorization.substring("ApiAuth ".length()).split(":", 2);
        JsonObject device = devices.get(idAndSignature[0]);
        if (device == null || idAndSignature.length < 2) {
            return null;
        }
        String query = exchange.getRequestURI().getRawQuery();
        String file = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        String expected = sign(device.get("token").getAsString(), String.format("%s,%s,%s,%s",
                idAndSignature[0], device.get("app_id").getAsString(), file, date));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                idAndSignature[1].getBytes(StandardCharsets.UTF_8)) ? device : null;
    }

    static String sign(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * per_page=N and filters=key=v1,v2;key2=v3, with the keys ad_unit_type and ad_unit_size (WxH).
     */
    private void rotation(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, List<String>> filters = new HashMap<>();
        String filterString = query.get("filters");
        if (filterString != null && !filterString.isEmpty()) {
            for (String filter : filterString.split(";")) {
                String[] keyAndValues = filter.split("=", 2);
                if (keyAndValues.length < 2 || !(keyAndValues[0].equals("ad_unit_type")
                        || keyAndValues[0].equals("ad_unit_size"))) {
                    send(exchange, 400, error(400, "invalid", "filters", filter));
                    return;
                }
                filters.put(keyAndValues[0], Arrays.asList(keyAndValues[1].split(",")));
            }
        }
        JsonArray matching = new JsonArray();
        for (JsonElement element : ads) {
            JsonObject unit = element.getAsJsonObject().getAsJsonObject("ad_unit");
            JsonObject size = unit.getAsJsonObject("size");
            String sizeName = size.get("width").getAsInt() + "x" + size.get("height").getAsInt();
            if ((!filters.containsKey("ad_unit_type") || filters.get("ad_unit_type").contains(unit.get("type").getAsString()))
                    && (!filters.containsKey("ad_unit_size") || filters.get("ad_unit_size").contains(sizeName))) {
                matching.add(element);
            }
        }
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : matching.size();
        JsonArray page = new JsonArray();
        for (int i = 0; i < Math.min(perPage, matching.size()); i++) {
            page.add(matching.get(i));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", 1);
        pagination.addProperty("per_page", perPage);
        pagination.addProperty("total", matching.size());
        JsonObject results = new JsonObject();
        results.add("objects", page);
        results.add("pagination", pagination);
        send(exchange, 200, envelope(results));
    }

    private void track(HttpExchange exchange, JsonObject device) throws IOException {
        JsonArray received = JsonParser.parseString(readBody(exchange)).getAsJsonObject().getAsJsonArray("events");
        String deviceId = device.get("id").getAsString();
        for (JsonElement element : received) {
            JsonObject event = element.getAsJsonObject();
            event.addProperty("device_id", deviceId);
            events.add(event);
            System.out.println("tracked device=" + deviceId + " ad=" + event.get("ad_id") + " action=" + event.get("action"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("received", received.size());
        send(exchange, 200, object(result));
    }

    /**
     * A GET of /signature/photo, as pollexor's toUrlSafe() builds it with this server's key, answers
     * the placeholder image of that photo.
     */
    private void thumbor(HttpExchange exchange, String path) throws IOException {
        String photo = path.substring(path.indexOf('/', 1) + 1);
        String expected = Thumbor.create("http://127.0.0.1", thumborKey).buildImage(photo).toUrlSafe();
        if (path.indexOf('/', 1) < 0 || !expected.endsWith(path)) {
            send(exchange, 403, error(403, "forbidden", "signature", path));
            return;
        }
        // Thumbor would apply any resize or filter options in the path and fetch the image from
        // its loader. This stub serves only a bare photo name from its resources, so a path with
        // options, whose photo part holds a slash, gets 404, and every image is labelled
        // image/png.
        try (InputStream in = photo.contains("/") ? null : AdServer.class.getResourceAsStream("/images/" + photo)) {
            if (in == null) {
                send(exchange, 404, error(404, "not_found", "photo", photo));
                return;
            }
            byte[] image = in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject envelope(JsonObject results) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", 200);
        envelope.add("results", results);
        return envelope;
    }

    private static JsonObject object(JsonObject object) {
        JsonObject results = new JsonObject();
        results.add("object", object);
        return envelope(results);
    }

    private static JsonObject error(int code, String errorCode, String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", errorCode);
        error.addProperty("field", field);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.add("errors", errors);
        return envelope;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Arguments: HTTP port, NTP port, Thumbor key.
     */
    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int ntpPort = args.length > 1 ? Integer.parseInt(args[1]) : 1123;
        String key = args.length > 2 ? args[2] : "stub-thumbor-key";
        AdServer server = start(httpPort, ntpPort, key);
        System.out.println("ad server stand-in: http://127.0.0.1:" + server.getPort()
                + ", NTP udp 127.0.0.1:" + server.getNtpPort() + ", Thumbor key " + key);
    }
}
