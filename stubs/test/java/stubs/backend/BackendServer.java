// Stand-in for the app's backend (https://backend.example) and analytics tracker: a small local HTTPS server.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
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
 * every other path, and records tracker hits. Data and keys come from stubs/backend (or -Dbackend.dir).
 */
public final class BackendServer {
    public static final String PASSWORD = "changeit";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An issued code or token: who it is for, its scope and client, the redirect (codes, SSO), expiry millis. */
    private record Grant(String email, String scope, String client, String redirect, long expires) {}

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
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
    private volatile long tokenLifetime = Long.getLong("backend.tokenLifetime", 3600);

    public BackendServer(int port, Path dir) throws Exception {
        Map<String, String> data = obj(Files.readString(dir.resolve("users.json")));
        for (String user : items(data.getOrDefault("users", "[]"))) {
            Map<String, String> u = obj(user);
            users.put(str(u.get("email")), str(u.get("password")));
        }
        obj(data.getOrDefault("clients", "{}")).forEach((id, secret) -> clients.put(id, str(secret)));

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
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one) with the data in stubs/backend. */
    public static BackendServer start(int port) throws Exception {
        BackendServer backend = new BackendServer(port, dataDir());
        backend.server.start();
        return backend;
    }

    /** Runs standalone on the port given, else -Dbackend.port, else 443. */
    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 443));
        System.out.println("backend stub listening on https://127.0.0.1:" + backend.port());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }
    /** Tracker hits in arrival order, each the request's parameters. */
    public List<Map<String, String>> hits() { return hits; }
    /** email to password, as read from users.json. */
    public Map<String, String> users() { return users; }
    /** Registered devices: device id to the request JSON plus "user". */
    public Map<String, String> devices() { return devices; }
    /** The JSON store: path to stored JSON text. */
    public Map<String, String> store() { return store; }
    /** Lifetime of access tokens issued from now on, in seconds. */
    public void setTokenLifetime(long seconds) { tokenLifetime = seconds; }

    static Path dataDir() {
        String dir = System.getProperty("backend.dir");
        if (dir != null) return Path.of(dir);
        for (Path p = Path.of("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/backend"))) return p.resolve("stubs/backend");
        }
        throw new IllegalStateException("stubs/backend not found: set -Dbackend.dir");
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
            case "POST /matomo.php" -> track(ex, text(body));
            case "GET /matomo-hits" ->
                    send(ex, 200, "[" + String.join(",", hits.stream().map(BackendServer::quoted).toList()) + "]");
            case "POST /login" -> login(ex, obj(text(body)));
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

    /** Tracker hits: a query string or form body, or a bulk JSON body {"requests":["?a=b&..", ..]}. */
    private void track(HttpExchange ex, String in) throws IOException {
        if (in != null && in.trim().startsWith("{")) {
            for (String r : items(obj(in).getOrDefault("requests", "[]"))) hits.add(form(str(r).replaceFirst("^\\?", "")));
        } else {
            hits.add(form(in));
        }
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
        } else if (method.equals("POST") && path.equals("/auth/generate-sso-url") && query.containsKey("redirect_uri")) {
            String token = newToken();
            ssoTokens.put(token, new Grant(user.email(), null, null, query.get("redirect_uri"), 0));
            redirect(ex, "/auth/sso?token=" + token);
        } else if (path.equals("/auth/generate-sso-url")) {
            send(ex, 400, "{\"error_code\":\"MISSING_REDIRECT_URI\"}");
        } else {
            storeCall(ex, method, path, body);
        }
    }

    private void login(HttpExchange ex, Map<String, String> credentials) throws IOException {
        String email = str(credentials.get("email"));
        if (email == null || !users.containsKey(email) || !users.get(email).equals(str(credentials.get("password")))) {
            send(ex, 401, "{\"error_code\":\"INVALID_CREDENTIALS\"}");
            return;
        }
        startSession(ex, email);
        send(ex, 200, "{\"email\":" + q(email) + "}");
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
        send(ex, 200, "{\"access_token\":" + q(access) + ",\"refresh_token\":" + q(refresh)
                + ",\"token_type\":\"Bearer\",\"scope\":" + q(g.scope()) + ",\"expires_in\":" + lifetime + "}");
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
        Map<String, String> device = obj(json);
        String registration = str(device.get("registration_id"));
        if (registration == null) {
            send(ex, 400, "{\"error_code\":\"INVALID_DEVICE\"}");
            return;
        }
        String id = devices.entrySet().stream()
                .filter(e -> registration.equals(str(obj(e.getValue()).get("registration_id"))))
                .map(Map.Entry::getKey).findFirst().orElseGet(BackendServer::newToken);
        device.put("user", q(user.email()));
        devices.put(id, write(device));
        send(ex, 201, "{\"device_id\":" + q(id) + "}");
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
            case "PATCH" -> found(ex, store.computeIfPresent(path, (k, old) -> merge(old, text(body))));
            default -> send(ex, 405, "{\"error_code\":\"METHOD_NOT_ALLOWED\"}");
        }
    }

    /** A multipart/related body as {"parts":[{"headers":{..},"size":n,"body":text or "base64":data}, ..]}. */
    static String parts(String contentType, byte[] body) {
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String[] chunks = new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary));
        List<String> out = new ArrayList<>();
        for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++) {
            String chunk = chunks[i];
            int split = chunk.indexOf("\r\n\r\n");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line : chunk.substring(0, split).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] data = chunk.substring(split + 4, chunk.length() - 2).getBytes(ISO_8859_1);
            boolean isText = chunk.substring(0, split).toLowerCase()
                    .matches("(?s).*content-type:\\s*(text/|application/json).*");
            out.add("{\"headers\":" + quoted(headers) + ",\"size\":" + data.length + (isText
                    ? ",\"body\":" + q(new String(data, UTF_8))
                    : ",\"base64\":" + q(Base64.getEncoder().encodeToString(data))) + "}");
        }
        return "{\"parts\":[" + String.join(",", out) + "]}";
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

    // Minimal JSON: values are kept as raw JSON text; objects and arrays are split one level at a time.

    /** Top-level items of a JSON object (key, value, key, value, ..) or array. */
    static List<String> items(String json) {
        List<String> out = new ArrayList<>();
        json = json.trim();
        if (json.length() < 2 || "{[".indexOf(json.charAt(0)) < 0) return out;
        int depth = 0, start = 1;
        boolean inString = false;
        for (int i = 1; i < json.length() - 1; i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (depth == 0 && (c == ',' || c == ':')) {
                out.add(json.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = json.substring(start, json.length() - 1).trim();
        if (!last.isEmpty() || !out.isEmpty()) out.add(last);
        return out;
    }

    /** A JSON object as key to raw JSON value, in order. */
    static Map<String, String> obj(String json) {
        List<String> items = items(json);
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < items.size(); i += 2) out.put(str(items.get(i)), items.get(i + 1));
        return out;
    }

    /** Writes key to raw JSON value as an object. */
    static String write(Map<String, String> raw) {
        return "{" + String.join(",", raw.entrySet().stream().map(e -> q(e.getKey()) + ":" + e.getValue()).toList())
                + "}";
    }

    /** Writes key to text value as an object. */
    static String quoted(Map<String, String> strings) {
        Map<String, String> raw = new LinkedHashMap<>();
        strings.forEach((k, v) -> raw.put(k, q(v)));
        return write(raw);
    }

    /** JSON merge patch: objects merge key by key, null removes, anything else replaces. */
    static String merge(String old, String patch) {
        if (!old.trim().startsWith("{") || !patch.trim().startsWith("{")) return patch;
        Map<String, String> out = obj(old);
        obj(patch).forEach((k, v) -> {
            if (v.equals("null")) out.remove(k);
            else out.put(k, out.containsKey(k) ? merge(out.get(k), v) : v);
        });
        return write(out);
    }

    /** The text of a raw JSON string; other raw values are returned as they are. */
    static String str(String raw) {
        if (raw == null || !raw.startsWith("\"")) return raw;
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < raw.length() - 1; i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = switch (c) {
                        case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c;
                    };
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
