/*
 * Stand-in for the services the SDK talks to: the log-upload token and the gzip log upload, the
 * QoS and trace posts, the per-device config and the AI API (/dora-sdk/api/..., see AiApi). One
 * JDK HttpServer on 127.0.0.1 and an ephemeral port, started in process by tests and examples.
 * Every answer is built from the request and this server's own small state; it reaches no other
 * address (no proxying, no fetching).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class LocalServer {

    /** One request the server got, with what it answered. */
    public static final class Received {
        /** "token", "log", "qos", "config", "ai", "file" or "unknown". */
        public final String kind;
        /** For "ai": the API name (last path segment, e.g. "general-ocr"); else null. */
        public final String api;
        public final String method;
        public final String path;
        /** Raw query string, or null. */
        public final String query;
        /** Decoded query parameters. */
        public final Map<String, String> params;
        /** Request headers, names in lower case, first value only. */
        public final Map<String, String> headers;
        /** Request body as text, gunzipped when it came gzip-compressed. */
        public final String body;
        public final int status;
        public final String response;

        Received(String kind, String api, String method, String path, String query, Map<String, String> params,
                 Map<String, String> headers, String body, int status, String response) {
            this.kind = kind;
            this.api = api;
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = Collections.unmodifiableMap(params);
            this.headers = Collections.unmodifiableMap(headers);
            this.body = body;
            this.status = status;
            this.response = response;
        }

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** An answer: status, content type, bytes. */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] bytes;

        Answer(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Answer json(int status, Object json) {
            return new Answer(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer error(int status, String message) {
            JSONObject o = new JSONObject();
            put(o, "error", message);
            return json(status, o);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger counter = new AtomicInteger();
    private final AiApi ai = new AiApi(this);

    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final Map<String, int[]> deviceConfigs = new ConcurrentHashMap<>();
    private volatile boolean refuseUploads;
    private volatile int configFailStatus;

    private LocalServer() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        port = server.getAddress().getPort();
        baseUrl = "http://127.0.0.1:" + port;
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static LocalServer start() throws IOException {
        LocalServer s = new LocalServer();
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:<port>", no trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public int getPort() {
        return port;
    }

    // ---- state a test sets ----

    /** When true, log uploads are answered 500 (the token is still checked first). */
    public void refuseUploads(boolean refuse) {
        refuseUploads = refuse;
    }

    /**
     * Sets the config answered for a model (Build.MODEL as sent); model null sets it for every
     * model without its own entry.
     */
    public void setDeviceConfig(String model, int audioSampleRate, int resolutionAlignmentForMediaCodec,
                                boolean enableSoftAec, int enableOpenH264) {
        deviceConfigs.put(model == null ? "*" : model,
                new int[]{audioSampleRate, resolutionAlignmentForMediaCodec, enableSoftAec ? 1 : 0, enableOpenH264});
    }

    /** A status other than 0 or 200 makes every config GET answer that status. */
    public void failDeviceConfig(int httpStatus) {
        configFailStatus = httpStatus == 200 ? 0 : httpStatus;
    }

    /** A status other than 0 or 200 makes every AI call answer that status. */
    public void setAiHttpStatus(int httpStatus) {
        ai.failStatus = httpStatus == 200 ? 0 : httpStatus;
    }

    /** When true, AI calls answer 200 with a body that is not JSON. */
    public void setAiBadJson(boolean badJson) {
        ai.badJson = badJson;
    }

    /** Serves data at GET /files/name and returns its URL. */
    public String registerFile(String name, byte[] data, String contentType) {
        files.put(name, data.clone());
        fileTypes.put(name, contentType == null ? "application/octet-stream" : contentType);
        return baseUrl + "/files/" + name;
    }

    /** A file registered or made by the server (e.g. TTS audio), or null. */
    public byte[] getFile(String name) {
        byte[] data = files.get(name);
        return data == null ? null : data.clone();
    }

    // ---- what the server got ----

    public List<Received> getRequests() {
        return new ArrayList<>(received);
    }

    /** Log uploads the server accepted (token valid, body a JSON array), decoded. */
    public List<Received> getLogUploads() {
        return select("log", null, true);
    }

    /** QoS / trace / feature batches the server accepted. */
    public List<Received> getQosPosts() {
        return select("qos", null, true);
    }

    /** Every device-config GET, failed ones included. */
    public List<Received> getConfigRequests() {
        return select("config", null, false);
    }

    /** Every AI call, failed ones included. */
    public List<Received> getAiRequests() {
        return select("ai", null, false);
    }

    public List<Received> getAiRequests(String api) {
        return select("ai", api, false);
    }

    /** The log tokens minted so far. */
    public Set<String> getIssuedTokens() {
        return Collections.unmodifiableSet(tokens);
    }

    public void clearReceived() {
        received.clear();
    }

    private List<Received> select(String kind, String api, boolean okOnly) {
        List<Received> out = new ArrayList<>();
        for (Received r : received) {
            if (r.kind.equals(kind) && (api == null || api.equals(r.api)) && (!okOnly || r.status == 200)) {
                out.add(r);
            }
        }
        return out;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(query);
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
        }
        byte[] raw = readAll(ex.getRequestBody());
        String kind = "unknown";
        String api = null;
        String body = "";
        Answer answer;
        try {
            boolean gzip = (raw.length >= 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
                    || "gzip".equalsIgnoreCase(headers.get("content-encoding"));
            body = new String(gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(raw))) : raw,
                    StandardCharsets.UTF_8);
            boolean get = "GET".equals(method);
            boolean post = "POST".equals(method);
            if (get && path.endsWith("/shortvideo/log/token")) {
                kind = "token";
                answer = mintToken();
            } else if (post && path.endsWith("/api/v1/data")) {
                kind = "log";
                answer = logUpload(params, body);
            } else if (post && path.matches(".*/v1/(pctrace|rtc[a-z]+)")) {
                kind = "qos";
                answer = qosPost(path, params, headers, body);
            } else if (get && path.endsWith("/v3/config/android")) {
                kind = "config";
                answer = deviceConfig(params);
            } else if (path.contains("/dora-sdk/api/")) {
                kind = "ai";
                api = path.substring(path.lastIndexOf('/') + 1);
                answer = post ? ai.handle(api, headers, body) : Answer.error(405, "POST only");
            } else if (get && path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                kind = "file";
                String name = path.substring(7);
                answer = new Answer(200, fileTypes.get(name), files.get(name));
            } else {
                answer = Answer.error(404, "no route for " + method + " " + path);
            }
        } catch (IOException e) {
            answer = Answer.error(400, "unreadable body: " + e.getMessage());
        } catch (RuntimeException e) {
            answer = Answer.error(500, e.toString());
        }
        String response = "file".equals(kind) ? "<" + answer.bytes.length + " bytes>"
                : new String(answer.bytes, StandardCharsets.UTF_8);
        received.add(new Received(kind, api, method, path, query, params, headers, body, answer.status, response));
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        ex.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer.bytes);
        }
        ex.close();
    }

    private Answer mintToken() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        String token = "lt" + counter.incrementAndGet() + "-" + hex(b);
        tokens.add(token);
        JSONObject o = new JSONObject();
        put(o, "token", token);
        put(o, "expires_in", 1200);
        return Answer.json(200, o);
    }

    /** Body: gzip of [{"origin","raw","timestamp"}]. */
    private Answer logUpload(Map<String, String> params, String body) {
        String token = params.get("token");
        if (token == null || !tokens.contains(token)) {
            return Answer.error(401, "unknown token");
        }
        if (refuseUploads) {
            return Answer.error(500, "uploads refused");
        }
        Object json = parseJson(body);
        if (!(json instanceof JSONArray) || ((JSONArray) json).length() == 0) {
            return Answer.error(400, "body is not a non-empty JSON array");
        }
        JSONArray items = (JSONArray) json;
        long chars = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.has("raw")) {
                return Answer.error(400, "item " + i + " has no raw");
            }
            chars += item.optString("raw").length();
        }
        JSONObject o = new JSONObject();
        put(o, "accepted", items.length());
        put(o, "chars", chars);
        put(o, "repo", params.get("repo"));
        return Answer.json(200, o);
    }

    /** pctrace: [{"method","id","time","args"}] with header PCToken = hex SHA-1 of id + time. */
    private Answer qosPost(String path, Map<String, String> params, Map<String, String> headers, String body) {
        Object json = parseJson(body);
        if (json == null) {
            return Answer.error(400, "body is not JSON");
        }
        int items;
        if (json instanceof JSONArray) {
            items = ((JSONArray) json).length();
        } else {
            JSONArray list = ((JSONObject) json).optJSONArray("items");
            items = list == null ? 1 : list.length();
        }
        if (path.endsWith("/v1/pctrace")) {
            JSONObject first = json instanceof JSONArray ? ((JSONArray) json).optJSONObject(0) : null;
            if (first == null) {
                return Answer.error(400, "trace body is not an array of events");
            }
            String expected = sha1Hex(first.optString("id") + first.optLong("time"));
            if (!expected.equals(headers.get("pctoken"))) {
                return Answer.error(403, "PCToken does not match the event");
            }
            if (params.containsKey("pc") && !params.get("pc").equals(first.optString("id"))) {
                return Answer.error(400, "pc does not match the event id");
            }
        }
        JSONObject o = new JSONObject();
        put(o, "received", items);
        return Answer.json(200, o);
    }

    /**
     * Answers {audioSampleRate, resolutionAlignmentForMediaCodec, enableSoftAec, enableOpenH264}:
     * the entry set for the model, else the one set for every model, else derived from the OS
     * version (48000 Hz from Android 10, else 16000; soft AEC below Android 7; alignment 16;
     * OpenH264 off).
     */
    private Answer deviceConfig(Map<String, String> params) {
        if (configFailStatus != 0) {
            return Answer.error(configFailStatus, "config unavailable");
        }
        String model = params.get("model");
        String os = params.get("osVersion");
        if (model == null || os == null || params.get("sdkVersion") == null) {
            return Answer.error(400, "model, osVersion and sdkVersion are required");
        }
        int[] c = deviceConfigs.get(model);
        if (c == null) {
            c = deviceConfigs.get("*");
        }
        if (c == null) {
            int major = leadingInt(os);
            c = new int[]{major >= 10 ? 48000 : 16000, 16, major < 7 ? 1 : 0, 0};
        }
        JSONObject o = new JSONObject();
        put(o, "audioSampleRate", c[0]);
        put(o, "resolutionAlignmentForMediaCodec", c[1]);
        put(o, "enableSoftAec", c[2] != 0);
        put(o, "enableOpenH264", c[3]);
        put(o, "model", model);
        put(o, "sdkVersion", params.get("sdkVersion"));
        return Answer.json(200, o);
    }

    // ---- helpers (package-private ones are shared with AiApi) ----

    String nextId(String prefix) {
        byte[] b = new byte[6];
        random.nextBytes(b);
        return prefix + counter.incrementAndGet() + "-" + hex(b);
    }

    /** The bytes of a URL this server serves under /files/, else null (nothing else is fetched). */
    byte[] ownFile(String url) {
        String prefix1 = baseUrl + "/files/";
        String prefix2 = "http://localhost:" + port + "/files/";
        String name = url.startsWith(prefix1) ? url.substring(prefix1.length())
                : url.startsWith(prefix2) ? url.substring(prefix2.length()) : null;
        return name == null ? null : files.get(name);
    }

    /**
     * Width and height from a JPEG's SOF marker, or null when the bytes are not a JPEG.
     */
    public static int[] jpegSize(byte[] b) {
        if (b == null || b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) {
            return null;
        }
        int i = 2;
        while (i + 3 < b.length) {
            if ((b[i] & 0xff) != 0xff) {
                return null;
            }
            int marker = b[i + 1] & 0xff;
            if (marker == 0xff) {
                i++;
                continue;
            }
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                i += 2;
                continue;
            }
            if (marker == 0xd9 || marker == 0xda) {
                return null;
            }
            int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
            boolean sof = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
            if (sof && i + 8 < b.length) {
                int h = ((b[i + 5] & 0xff) << 8) | (b[i + 6] & 0xff);
                int w = ((b[i + 7] & 0xff) << 8) | (b[i + 8] & 0xff);
                return w > 0 && h > 0 ? new int[]{w, h} : null;
            }
            i += 2 + len;
        }
        return null;
    }

    /** A JSONObject or JSONArray, or null when the text is not JSON. */
    static Object parseJson(String text) {
        try {
            Object v = new JSONTokener(text).nextValue();
            return v instanceof JSONObject || v instanceof JSONArray ? v : null;
        } catch (JSONException e) {
            return null;
        }
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String sha1Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte x : bytes) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    private static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i == 0 ? 0 : Integer.parseInt(s.substring(0, Math.min(i, 6)));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                params.putIfAbsent(k, v);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
