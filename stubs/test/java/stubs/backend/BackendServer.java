// Stand-in for the app's backend (https://backend.example) and analytics tracker: a small local HTTPS server.
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves login, the OAuth authorization page and token endpoint, device registration, SSO links, a JSON store for
 * every other path, and records tracker hits. Data and keys come from stubs/backend.
 */
public final class BackendServer {
    public static final String PASSWORD = "changeit";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper JSON = new ObjectMapper();

    /** An issued code or token: who it is for, its scope and client, the redirect (codes, SSO), expiry millis. */
    private record Grant(String email, String scope, String client, String redirect, long expires) {}

    private final HttpsServer server;
    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, String> clients = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> ssoTokens = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, String> store = new ConcurrentHashMap<>();
    private final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    private volatile long tokenLifetime = 3600;

    public BackendServer(int port, Path dir) throws Exception {
        JsonNode data = JSON.readTree(dir.resolve("users.json").toFile());
        data.path("users").forEach(u -> users.put(u.path("email").asText(), u.path("password").asText()));
        data.path("clients").fields().forEachRemaining(e -> clients.put(e.getKey(), e.getValue().asText()));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one) with the data in stubs/backend. */
    public static BackendServer start(int port) throws Exception {
        BackendServer backend = new BackendServer(port, dataDir());
        backend.server.start();
        return backend;
    }

    /** Tracker hits in arrival order, each the request's parameters. */
    public List<Map<String, String>> hits() { return hits; }
    /** Registered devices: device id to the request JSON plus "user". */
    public Map<String, String> devices() { return devices; }
    /** The JSON store: path to stored JSON text. */
    public Map<String, String> store() { return store; }
    /** Lifetime of access tokens issued from now on, in seconds. */
    public void setTokenLifetime(long seconds) { tokenLifetime = seconds; }

    static Path dataDir() {
        for (Path p = Path.of("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/backend"))) return p.resolve("stubs/backend");
        }
        throw new IllegalStateException("stubs/backend not found");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestBody().readAllBytes());
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error_code\":\"BAD_REQUEST\"}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> query = form(rawQuery);
        switch (method + " " + path) {
            case "GET /matomo.php" -> track(ex, rawQuery);
            case "GET /matomo-hits" -> send(ex, 200, JSON.writeValueAsString(hits));
            case "POST /login" -> login(ex, tree(text(body)));
            case "GET /_content/_app/oauth/v2/auth" -> authorize(ex, query);
            case "POST /oauth/v2/token" -> token(ex, form(text(body)));
            case "GET /auth/sso" -> {
                Grant g = ssoTokens.remove(query.getOrDefault("token", ""));
                if (g == null) {
                    send(ex, 400, "{\"error_code\":\"INVALID_TOKEN\"}");
                } else {
                    startSession(ex, g.email());
                    redirect(ex, g.redirect());
                }
            }
            default -> authenticated(ex, method, path, query, body);
        }
    }

    /** Tracker hits: the query string of a GET. */
    private void track(HttpExchange ex, String in) throws IOException {
        // This always answers 204 with no body and takes GET only, unlike Matomo, which by default
        // answers with a GIF and also takes POST.
        hits.add(form(in));
        send(ex, 204, "");
    }

    /** Everything else needs a valid bearer token when one is sent; guest calls send none. */
    private void authenticated(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
            throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Grant user = auth == null ? null : bearer(auth);
        boolean needsUser = path.equals("/api/devices") || path.equals("/auth/generate-sso-url");
        if (user == null && (auth != null || needsUser)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(ex, 401, "{\"error\":\"invalid_token\"}");
        } else if (method.equals("POST") && path.equals("/api/devices")) {
            registerDevice(ex, user, text(body));
        } else if (method.equals("POST") && path.equals("/auth/generate-sso-url")) {
            String token = newToken();
            ssoTokens.put(token, new Grant(user.email(), null, null, query.get("redirect_uri"), 0));
            redirect(ex, "/auth/sso?token=" + token);
        } else {
            storeCall(ex, method, path, body);
        }
    }

    private void login(HttpExchange ex, JsonNode credentials) throws IOException {
        String email = credentials.path("email").textValue();
        if (email == null || !users.containsKey(email) || !users.get(email).equals(credentials.path("password").textValue())) {
            send(ex, 401, "{\"error_code\":\"INVALID_CREDENTIALS\"}");
            return;
        }
        startSession(ex, email);
        send(ex, 200, JSON.createObjectNode().put("email", email).toString());
    }

    /** The permissions page: a logged-in session gets a one-time code on its redirect URI. */
    private void authorize(HttpExchange ex, Map<String, String> query) throws IOException {
        String email = sessions.get(cookie(ex, "session"));
        String client = query.get("client_id"), redirect = query.get("redirect_uri");
        if (email == null) {
            send(ex, 401, "{\"error_code\":\"NOT_LOGGED_IN\"}");
        } else if (!clients.containsKey(client) || !"code".equals(query.get("response_type")) || redirect == null) {
            send(ex, 400, "{\"error\":\"invalid_request\"}");
        } else {
            String code = newToken();
            codes.put(code, new Grant(email, query.getOrDefault("scope", ""), client, redirect, 0));
            redirect(ex, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        }
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String client = f.get("client_id");
        if (client == null || !Objects.equals(clients.get(client), f.get("client_secret"))) {
            send(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        Grant g;
        switch (f.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                g = codes.remove(f.getOrDefault("code", ""));
                if (g != null && !g.redirect().equals(f.get("redirect_uri"))) g = null;
            }
            case "refresh_token" -> g = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            default -> {
                send(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
                return;
            }
        }
        if (g == null || !g.client().equals(client)) {
            send(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        long lifetime = tokenLifetime;
        String access = newToken(), refresh = newToken();
        accessTokens.put(access, new Grant(g.email(), g.scope(), client, null, System.currentTimeMillis() + lifetime * 1000));
        refreshTokens.put(refresh, new Grant(g.email(), g.scope(), client, null, 0));
        send(ex, 200, JSON.createObjectNode().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("scope", g.scope()).put("expires_in", lifetime).toString());
    }

    private Grant bearer(String auth) {
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Grant g = accessTokens.get(token);
        if (g == null || g.expires() > System.currentTimeMillis()) return g;
        accessTokens.remove(token);
        return null;
    }

    /** Registers a device; the same registration id keeps its device id. */
    private void registerDevice(HttpExchange ex, Grant user, String json) throws IOException {
        ObjectNode device = (ObjectNode) tree(json);
        String registration = device.path("registration_id").textValue();
        if (registration == null) {
            send(ex, 400, "{\"error_code\":\"INVALID_DEVICE\"}");
            return;
        }
        String id = devices.entrySet().stream()
                .filter(e -> registration.equals(tree(e.getValue()).path("registration_id").textValue()))
                .map(Map.Entry::getKey).findFirst().orElseGet(BackendServer::newToken);
        device.put("user", user.email());
        devices.put(id, device.toString());
        send(ex, 201, JSON.createObjectNode().put("device_id", id).toString());
    }

    private void storeCall(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        switch (method) {
            case "GET" -> found(ex, store.get(path));
            case "POST" -> {
                String value = type != null && type.startsWith("multipart/related") ? parts(type, body) : text(body);
                store.put(path, value);
                send(ex, 201, value);
            }
            case "PATCH" -> found(ex, store.computeIfPresent(path, (k, old) -> merge(tree(old), tree(text(body))).toString()));
            default -> send(ex, 405, "{\"error_code\":\"METHOD_NOT_ALLOWED\"}");
        }
    }

    /** A multipart/related body as {"parts":[{"headers":{..},"size":n,"body":text or "base64":data}, ..]}. */
    static String parts(String contentType, byte[] body) {
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String[] chunks = new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary));
        ArrayNode out = JSON.createArrayNode();
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            String chunk = chunks[i];
            int split = chunk.indexOf("\r\n\r\n");
            ObjectNode part = out.addObject();
            ObjectNode headers = part.putObject("headers");
            for (String line : chunk.substring(0, split).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] data = chunk.substring(split + 4, chunk.length() - 2).getBytes(ISO_8859_1);
            boolean isText = chunk.substring(0, split).toLowerCase()
                    .matches("(?s).*content-type:\\s*(text/|application/json).*");
            part.put("size", data.length);
            if (isText) part.put("body", new String(data, UTF_8));
            else part.put("base64", Base64.getEncoder().encodeToString(data));
        }
        return JSON.createObjectNode().set("parts", out).toString();
    }

    private void startSession(HttpExchange ex, String email) {
        String session = newToken();
        sessions.put(session, email);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; Secure; HttpOnly");
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";\\s*")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void found(HttpExchange ex, String value) throws IOException {
        send(ex, value == null ? 404 : 200, value == null ? "{\"error_code\":\"NOT_FOUND\"}" : value);
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String text(byte[] body) { return new String(body, UTF_8); }

    /** URL-encoded parameters (query string or form body). */
    static Map<String, String> form(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return out;
    }

    /** Parsed JSON text; malformed text ends the request with 400. */
    private static JsonNode tree(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** JSON merge patch: objects merge key by key, null removes, anything else replaces. */
    static JsonNode merge(JsonNode old, JsonNode patch) {
        if (!old.isObject() || !patch.isObject()) return patch;
        ObjectNode out = (ObjectNode) old;
        patch.fields().forEachRemaining(e -> {
            if (e.getValue().isNull()) out.remove(e.getKey());
            else out.set(e.getKey(), out.has(e.getKey()) ? merge(out.get(e.getKey()), e.getValue()) : e.getValue());
        });
        return out;
    }
}
