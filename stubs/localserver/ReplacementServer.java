/*
 * The local replacement for the app's servers (mtconn, tc cloud service, mtc update/logo/privacy
 * pages, NTP), which cannot be reached here; the real server's console is not rebuilt.
 * One HTTP listener on 127.0.0.1 serves every path of the app's servers (the app points all its base
 * URLs at it, so the hosts collapse into one; the paths are distinct), plus an SNTP responder.
 * Run:   java -cp target/classes:<gson>:<bcprov> localserver.ReplacementServer <port> [config.json]
 * Tests: ReplacementServer s = ReplacementServer.start(0, config); ... s.stop();
 */
package localserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReplacementServer {

    /** A refused request: a negative errorCode and, for the cloud calls, an errorId. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String errorId;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, String errorId) {
            super(message);
            this.code = code;
            this.errorId = errorId;
        }

        static void refuseIf(boolean refused, int code, String message) {
            refuseIf(refused, code, message, null);
        }

        static void refuseIf(boolean refused, int code, String message, String errorId) {
            if (refused) {
                throw new ApiError(code, message, errorId);
            }
        }
    }

    /** A push authentication and the answer the app sent (accepted stays null until then). */
    public static class PushAuth {
        public String pushAuthId;
        public String idpRuntimeId;
        public String idpSerialNumber;
        public String serial;
        public Boolean accepted;
        public long answeredAt;
        /** Base64url payload a push vendor would carry (PushMsgActivity takes it as extra "payload"). */
        public String payload;
    }

    private interface Endpoint {
        JsonElement call(Map<String, String> query, String body);
    }

    private static final String LOGO_PATH = "/mtc/app/logo/";

    private final ServerConfig config;
    private final MtconnService mtconn;
    private final CloudService cloud;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, byte[]> logos = Collections.synchronizedMap(new HashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService executor;
    private final HttpServer http;
    private final NtpResponder ntp;
    private volatile long clockOffsetMs;
    private volatile PrintStream log;

    private ReplacementServer(int port, ServerConfig config) throws IOException {
        this.config = config;
        this.clockOffsetMs = config.clockOffsetMs;
        this.mtconn = new MtconnService(config, this::now);
        this.cloud = new CloudService(config, this::now);
        registerEndpoints();
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "localserver-http");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        int ntpPort = config.ntpPort != 0 ? config.ntpPort : (port == 0 ? 0 : getPort() + 1);
        try {
            ntp = ntpPort < 0 ? null : new NtpResponder(ntpPort, this::now);
        } catch (IOException e) {
            stopHttp();
            throw e;
        }
    }

    /** Starts the HTTP listener on 127.0.0.1:port (0 = any free port) and the NTP responder. */
    public static ReplacementServer start(int port, ServerConfig config) throws IOException {
        return new ReplacementServer(port, config == null ? new ServerConfig() : config);
    }

    private void registerEndpoints() {
        String nd = "/mtconn/service/token/";
        endpoints.put("GET " + nd + "activate", (q, b) -> mtconn.activate(json(q.get("jsonActivation"))));
        endpoints.put("GET " + nd + "checkEnrollment", (q, b) -> mtconn.checkEnrollment(json(q.get("jsonEnrollment"))));
        endpoints.put("POST " + nd + "enroll", (q, b) -> mtconn.enroll(json(b)));
        endpoints.put("POST " + nd + "persistedPushCommands", (q, b) -> mtconn.persistedPushCommands(json(b)));
        endpoints.put("POST " + nd + "requestIdp", (q, b) -> mtconn.requestIdp(json(b)));
        endpoints.put("GET /mtc/rest/app/1/latest", (q, b) -> latestRelease());
        endpoints.put("POST /am/rest/mobileToken/1/activation/selfHelp/activate", (q, b) -> mtconn.selfHelpActivate(form(b)));
        String tc = "/tc/service/token/cloud/";
        endpoints.put("POST " + tc + "login", (q, b) -> cloud.login(json(b)));
        endpoints.put("GET " + tc + "mkInfo", (q, b) -> cloud.mkInfo(q.get("sessionId")));
        endpoints.put("POST " + tc + "enablePin", (q, b) -> cloud.enablePin(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "modifyPin", (q, b) -> cloud.modifyPin(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "disablePin", (q, b) -> cloud.disablePin(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "verifyPin", (q, b) -> cloud.verifyPin(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "backupToken", (q, b) -> cloud.backupToken(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "tokenInfos", (q, b) -> cloud.tokenInfos(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "deleteToken", (q, b) -> cloud.deleteToken(q.get("sessionId"), json(b)));
        endpoints.put("POST " + tc + "logout", (q, b) -> cloud.logout(q.get("sessionId")));
    }

    private JsonElement latestRelease() {
        JsonObject r = new JsonObject();
        synchronized (config) {
            r.addProperty("version", config.latestVersion);
            r.addProperty("downloadUrl", config.downloadUrl);
        }
        return r;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Endpoint e = endpoints.get(method + " " + path);
            if (e != null) {
                answer(ex, method + " " + path, e, query, body);
            } else {
                serveStatic(ex, method, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Wraps the endpoint's data (or its refusal) in {success, errorCode, message, errorId, data}. */
    private void answer(HttpExchange ex, String what, Endpoint e, Map<String, String> query, String body) throws IOException {
        JsonObject env = new JsonObject();
        int code = 0;
        String message = "";
        String errorId = null;
        JsonElement data = null;
        try {
            data = e.call(query, body);
        } catch (ApiError err) {
            code = err.code;
            message = err.getMessage();
            errorId = err.errorId;
        } catch (RuntimeException err) {
            err.printStackTrace();
            code = -6;
            message = "system error: " + err;
        }
        env.addProperty("success", code == 0);
        env.addProperty("errorCode", code);
        env.addProperty("message", message);
        env.add("errorId", errorId == null ? JsonNull.INSTANCE : new JsonPrimitive(errorId));
        env.add("data", data == null ? JsonNull.INSTANCE : data);
        byte[] out = ServerCrypto.utf8(new GsonBuilder().serializeNulls().create().toJson(env));
        send(ex, what + " -> " + code, 200, "application/json;charset=UTF-8", out);
    }

    /** Logos and privacy pages; 404 for anything else. */
    private void serveStatic(HttpExchange ex, String method, String path) throws IOException {
        boolean get = "GET".equals(method);
        byte[] content = get && path.startsWith(LOGO_PATH) ? getLogo(path.substring(LOGO_PATH.length())) : null;
        String type = content != null && content.length > 1 && content[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        if (get && (path.equals("/mtc/privacyPolicy/cn.html") || path.equals("/mtc/privacyPolicy/en.html"))) {
            boolean cn = path.endsWith("cn.html");
            String title = cn ? "\u9690\u79c1\u653f\u7b56" : "Privacy policy";
            content = ServerCrypto.utf8("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>"
                    + (cn ? "\u672c\u5730\u66ff\u4ee3\u670d\u52a1\u5668\uff1a\u4e0d\u6536\u96c6\u4efb\u4f55\u4e2a\u4eba\u4fe1\u606f\u3002"
                    : "Local replacement server: no personal data is collected.") + "</p></body></html>");
            type = "text/html;charset=UTF-8";
        }
        if (content == null) {
            send(ex, method + " " + path, 404, "text/plain", ServerCrypto.utf8("not found"));
        } else {
            send(ex, method + " " + path, 200, type, content);
        }
    }

    private void send(HttpExchange ex, String what, int status, String type, byte[] body) throws IOException {
        requests.add(what);
        PrintStream out = log;
        if (out != null) {
            out.println(what + (status == 200 ? "" : " [" + status + "]"));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static JsonObject json(String text) {
        ApiError.refuseIf(text == null || text.trim().isEmpty(), -8, "request JSON is missing");
        try {
            JsonElement e = JsonParser.parseString(text);
            ApiError.refuseIf(!e.isJsonObject(), -8, "request JSON is not an object");
            return e.getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw new ApiError(-8, "bad request JSON");
        }
    }

    /** Form-decodes a query string or x-www-form-urlencoded body ('+' is a space). */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new ApiError(-8, "bad form encoding");
            }
        }
        return m;
    }

    private void stopHttp() {
        http.stop(0);
        executor.shutdownNow();
    }

    public void stop() {
        stopHttp();
        if (ntp != null) {
            ntp.close();
        }
    }

    // ---- Java API for tests that run the server in-process ----

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** -1 when NTP is off. */
    public int getNtpPort() {
        return ntp == null ? -1 : ntp.getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The server clock (epoch ms): the machine clock plus the configured offset. */
    public long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    public void setClockOffset(long ms) {
        clockOffsetMs = ms;
    }

    /** Prints each request and its errorCode to out (null = quiet). */
    public void setLog(PrintStream out) {
        log = out;
    }

    /** "METHOD /path -> errorCode" for each API call, "METHOD /path" for pages, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public ServerConfig.Token addToken(ServerConfig.Token token) {
        return mtconn.addToken(token);
    }

    /** A token that waits for activation by secretKey. */
    public ServerConfig.Token addPendingToken(String idpSerialNumber, String serial, String seedHex, String secretKey) {
        return mtconn.addToken(new ServerConfig.Token(idpSerialNumber, serial, seedHex, secretKey));
    }

    /** The live state of a token (activation, binding, enrolment); null if unknown. */
    public ServerConfig.Token getToken(String idpSerialNumber, String serial) {
        return mtconn.getToken(idpSerialNumber, serial);
    }

    public ServerConfig.User addUser(String tenantId, String loginName, String password) {
        ServerConfig.User u = new ServerConfig.User();
        u.tenantId = tenantId;
        u.loginName = loginName;
        u.password = password;
        mtconn.addUser(u);
        return u;
    }

    /** Queues a command for persistedPushCommands; the app acts on "invalidateToken". */
    public ServerConfig.PushCommand queuePushCommand(String command, String idpSerialNumber, String serial) {
        ServerConfig.PushCommand c = new ServerConfig.PushCommand(command, idpSerialNumber, serial);
        mtconn.queuePushCommand(c);
        return c;
    }

    /** Starts a push authentication for a known token; its payload can be handed to PushMsgActivity. */
    public PushAuth createPushAuth(String idpSerialNumber, String serial) {
        return mtconn.createPushAuth(idpSerialNumber, serial);
    }

    /** true/false as answered through requestIdp; null when unknown or unanswered. */
    public Boolean getPushAuthAnswer(String pushAuthId) {
        PushAuth a = mtconn.getPushAuth(pushAuthId);
        return a == null ? null : a.accepted;
    }

    public void setLatestVersion(String version, String downloadUrl) {
        synchronized (config) {
            config.latestVersion = version;
            config.downloadUrl = downloadUrl;
        }
    }

    private byte[] getLogo(String serviceId) throws IOException {
        byte[] b = logos.get(serviceId);
        String file = config.logos.get(serviceId);
        if (b == null && file != null) {
            b = Files.readAllBytes(Paths.get(file));
            logos.put(serviceId, b);
        }
        return b;
    }

    /** The cloud user a login code maps to. */
    public static String cloudUserIdForCode(String code) {
        return CloudService.userIdForCode(code);
    }

    /** The cloud user of a session; null once it is logged out (or used after it expired). */
    public String getCloudSessionUserId(String sessionId) {
        return cloud.sessionUserId(sessionId);
    }

    /** {pinType, encryptedMK, digest} as mkInfo would return it; null when no PIN was ever set. */
    public JsonObject getCloudMkInfo(String userId) {
        return cloud.getMkInfo(userId);
    }

    /** The user's backed-up tokens as tokenInfos would return them (plain hex seeds). */
    public List<JsonObject> getCloudTokens(String userId) {
        return cloud.getTokens(userId);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: ReplacementServer <port> [config.json]");
            System.exit(2);
        }
        ServerConfig config = args.length > 1 ? ServerConfig.load(Paths.get(args[1])) : new ServerConfig();
        ReplacementServer server = start(Integer.parseInt(args[0]), config);
        server.setLog(System.out);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("localserver: HTTP on " + server.getBaseUrl() + " (all app hosts: mtconn, tc, mtc, images, selfHelp)");
        System.out.println("localserver: NTP " + (server.getNtpPort() < 0 ? "off" : "on udp 127.0.0.1:" + server.getNtpPort()));
        System.out.println("localserver: " + config.tokens.size() + " token(s), " + config.users.size()
                + " self-help user(s), " + config.pushCommands.size() + " push command(s), latest version " + config.latestVersion);
        Thread.currentThread().join();
    }
}
