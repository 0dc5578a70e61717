package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the library's platform server, which can't be had: an HTTP server on a loopback
 * port with the real wire format. Messages are posted as JSON {"mid": id or name, "payload": {...,
 * "sign"}} to server/mobile_api_new/ (customer service: server/customer_api/); the sign is the md5
 * of the payload sorted by key with the game's client secret. Sessions go in the QQW* cookies.
 * State is kept in memory; the game's configuration comes from platform-data.json beside this file.
 * Each area of messages is answered by its own class (see the register calls in the constructor).
 */
public class PlatformServer {

    /** The port that the app's settings (assets/platforms.json) point the shipped platform id at. */
    public static final int PORT = settingsPort();

    /** Answers one signed message; returns the reply (error_code 0 is added when absent). */
    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** Answers a plain request on a path (home_api/..., uploads, GETs); returns the body bytes. */
    public interface PathHandler {
        byte[] handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    /** One signed message as the server got it. */
    public static class Request {
        public final String api;
        public final String mid;
        public final JSONObject payload;
        public final Map<String, String> cookies;
        final Map<String, String> setCookies = new TreeMap<>();

        Request(String api, String mid, JSONObject payload, Map<String, String> cookies) {
            this.api = api;
            this.mid = mid;
            this.payload = payload;
            this.cookies = cookies;
        }

        public String param(String name) {
            return payload.optString(name, "");
        }

        /** Starts a session for the account: the QQW* cookies go out with the answer. */
        public void startSession(Account account, String sessionId) {
            setCookies.put("QQWSID", sessionId);
            setCookies.put("QQWTOKEN", account.token);
            setCookies.put("QQWUID", account.uid);
            setCookies.put("QQWUNAME", account.name.isEmpty() ? account.uid : account.name);
        }
    }

    /** A platform account. */
    public static class Account {
        public final String uid;
        public String name = "";
        public String password = "";
        public String email = "";
        public String deviceId = "";
        /** The phone number bound to the account (mobile_login, mobile_bind), or "". */
        public String phone = "";
        public boolean anonymous;
        public String token;
        /** Third-party bindings: tp_code -> tp_user_id. */
        public final Map<String, String> tpUsers = new ConcurrentHashMap<>();
        /** Servers played, newest last. */
        public final List<Integer> playedServers = Collections.synchronizedList(new ArrayList<>());

        Account(String uid) {
            this.uid = uid;
            this.token = md5("token" + uid + System.nanoTime());
        }
    }

    public final JSONObject data;
    public final String clientSecret;
    /** Every signed message received, in order: {"api", "mid", "payload"}. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    /** Every plain request received, in order: {"path", "body"}. */
    public final List<JSONObject> receivedPlain = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Orders by order_sn: {"order_sn", "uid", "pay_amount", "channel", "create_time", "paid", ...}. */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** When set, every signed message gets this error code (a server that refuses). */
    public volatile int refuseAllWith = 0;

    private final Map<String, String> midNames = new HashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Handlers by message name, then by "field=value" of the payload (see the 4-argument on). */
    private final Map<String, Map<String, Handler>> keyedHandlers = new ConcurrentHashMap<>();
    private final Map<String, PathHandler> pathHandlers = new ConcurrentHashMap<>();
    private final HttpServer http;
    private int nextUid = 100001;

    public PlatformServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("user.dir"), "stubs", "server", "platform-data.json")), StandardCharsets.UTF_8));
        clientSecret = data.getJSONObject("game").getString("client_secret");
        JSONObject mids = data.getJSONObject("mids");
        for (Iterator<String> it = mids.keys(); it.hasNext(); ) {
            String name = it.next();
            midNames.put(String.valueOf(mids.getInt(name)), name);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        StartupMessages.register(this);
        LoginMessages.register(this);
        PhoneMessages.register(this);
        ThirdPartyMessages.register(this);
        PurchaseMessages.register(this);
        StoreMessages.register(this);
        ChannelMessages.register(this);
        CustomerMessages.register(this);
        PushMessages.register(this);
    }

    public PlatformServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Answers the signed message with this name (sent by name or by its numeric id). */
    public void on(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /**
     * Answers the message with this name when its payload's field has this value, ahead of the
     * handler that on(name, handler) gave: for a message that several areas answer, each area its
     * own kind (e.g. initial_platform_unique_order by platform_type).
     */
    public void on(String name, String field, String value, Handler handler) {
        keyedHandlers.computeIfAbsent(name, k -> new ConcurrentHashMap<>()).put(field + "=" + value, handler);
    }

    private Handler handler(String mid, JSONObject payload) {
        for (Map.Entry<String, Handler> e : keyedHandlers.getOrDefault(mid, Collections.emptyMap()).entrySet()) {
            String[] fieldValue = e.getKey().split("=", 2);
            if (payload.optString(fieldValue[0]).equals(fieldValue[1])) return e.getValue();
        }
        return handlers.get(mid);
    }

    /** Answers plain requests on this path (no leading slash, e.g. "home_api/upload_sdk_logs"). */
    public void onPath(String path, PathHandler handler) {
        pathHandlers.put(path, handler);
    }

    public synchronized Account newAccount() {
        Account account = new Account(String.valueOf(nextUid++));
        accounts.put(account.uid, account);
        return account;
    }

    public Account accountByName(String name) {
        for (Account a : accounts.values()) {
            if (!a.anonymous && a.name.equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    /** The account whose session cookies came with the request, or null. */
    public Account sessionAccount(Request request) {
        Account account = accounts.get(request.cookies.getOrDefault("QQWUID", ""));
        return account != null && account.token.equals(request.cookies.get("QQWTOKEN")) ? account : null;
    }

    /** Messages (by name) received so far. */
    public List<JSONObject> received(String mid) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (received) {
            for (JSONObject r : received) if (r.optString("mid").equals(mid)) list.add(r.optJSONObject("payload"));
        }
        return list;
    }

    public static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("error_code", code).put("error_msg", msg);
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        byte[] reply;
        int status = 200;
        try {
            if (path.equals("server/mobile_api_new/") || path.equals("server/customer_api/")) {
                reply = signedMessage(exchange, path.startsWith("server/customer") ? "customer" : "mobile", body);
            } else {
                receivedPlain.add(new JSONObject().put("path", path).put("body", new String(body, StandardCharsets.UTF_8)));
                PathHandler handler = pathHandlers.get(path.replaceAll("/+$", ""));
                if (handler == null) {
                    for (Map.Entry<String, PathHandler> e : pathHandlers.entrySet()) {
                        if (e.getKey().endsWith("/") && path.startsWith(e.getKey())) handler = e.getValue();
                    }
                }
                if (handler == null) {
                    status = 404;
                    reply = error(404, "not found").toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    reply = handler.handle(exchange, body);
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = ("{\"error_code\":500,\"error_msg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] signedMessage(HttpExchange exchange, String api, byte[] body) throws Exception {
        Request request = request(api, new JSONObject(new String(body, StandardCharsets.UTF_8)), cookies(exchange));
        JSONObject reply;
        if (!signOk(request.payload)) {
            reply = error(1001, "sign error");
        } else if (refuseAllWith != 0) {
            reply = error(refuseAllWith, "server refused");
        } else {
            reply = answer(request);
        }
        for (Map.Entry<String, String> c : request.setCookies.entrySet()) {
            exchange.getResponseHeaders().add("Set-Cookie", c.getKey() + "=" + c.getValue() + "; Path=/");
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The message as a request, by its name, kept in the received log. */
    private Request request(String api, JSONObject message, Map<String, String> cookies) throws Exception {
        String mid = message.optString("mid");
        mid = midNames.getOrDefault(mid, mid);
        JSONObject payload = message.optJSONObject("payload");
        if (payload == null) payload = new JSONObject();
        received.add(new JSONObject().put("api", api).put("mid", mid).put("payload", payload));
        return new Request(api, mid, payload, cookies);
    }

    private JSONObject answer(Request request) throws Exception {
        Handler handler = handler(request.mid, request.payload);
        if (handler == null) return error(1002, "unknown mid " + request.mid);
        JSONObject reply = handler.handle(request);
        if (!reply.has("error_code")) reply.put("error_code", 0);
        return reply;
    }

    private boolean signOk(JSONObject payload) throws Exception {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Iterator<String> it = payload.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("sign")) sorted.put(key, payload.optString(key));
        }
        sorted.put("client_secret", clientSecret);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(text.toString()).equals(payload.optString("sign"));
    }

    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return cookies;
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Form fields of an application/x-www-form-urlencoded body. */
    public static Map<String, String> formFields(byte[] body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    /** A multipart/form-data body's parts by field name; a file part also keeps its filename. */
    public static Map<String, Part> multipart(HttpExchange exchange, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, boundary, headerStart);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                parts.put(name.group(1), new Part(file.find() ? file.group(1) : null, content));
            }
            start = next;
        }
        return parts;
    }

    /** One part of a multipart body. */
    public static class Part {
        public final String filename;
        public final byte[] content;

        Part(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }

        public String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Answers a signed message's body as if it had come in alone, without its sign (batches). */
    public JSONObject dispatch(String api, JSONObject message, Map<String, String> cookies) throws Exception {
        return answer(request(api, message, cookies));
    }

    private static int settingsPort() {
        try {
            String settings = new String(Files.readAllBytes(Paths.get(System.getProperty("user.dir"),
                    "src", "main", "assets", "platforms.json")), StandardCharsets.UTF_8);
            java.util.regex.Matcher port = java.util.regex.Pattern.compile("\"platformURL\"\\s*:\\s*\"http://127\\.0\\.0\\.1:(\\d+)/").matcher(settings);
            if (!port.find()) throw new IllegalStateException("platforms.json names no loopback platformURL");
            return Integer.parseInt(port.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the stand-in on its port until the process ends. */
    public static void main(String[] args) throws Exception {
        new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
        System.out.println("platform server stand-in on 127.0.0.1:" + (args.length > 0 ? args[0] : PORT));
    }

    static JSONArray array(Object... values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }
}
