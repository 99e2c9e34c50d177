// A replacement of the SDK's backend for local runs and tests: a small HTTP server (bootstrap,
// configuration, user filter, events, video upload, feedback forms) and a wss:// event-marker
// server on 127.0.0.1. Every answer is built from the files in stubs/data and from the request.
package norroren.com.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.PrematureJwtException;

import norroren.com.proto.MessageFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {
    private static final String HOST = "127.0.0.1";
    private static Backend shared;

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Path dataDir;
    private final Path workDir;
    private final String siteId;
    private final String token;
    private final String storePassword = UUID.randomUUID().toString();
    private final Path keyStore;
    private final Path trustStore;
    private final byte[] logo;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final MarkerServer marker;
    private final Map<String, Route> routes = new HashMap<>();
    private final AtomicInteger counter = new AtomicInteger(1000);

    private final List<String> configRequests = new CopyOnWriteArrayList<>();
    private final List<String> userFilterRequests = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> videos = new CopyOnWriteArrayList<>();
    private final List<String> feedbackAnswers = new CopyOnWriteArrayList<>();
    private final List<String> markerMessages = new CopyOnWriteArrayList<>();
    private final Map<String, Object> configChanges = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile boolean eventsRefused;
    private volatile String feedbackFormText;

    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    public static synchronized Backend shared() throws Exception {
        if (shared == null) {
            shared = new Backend();
        }
        return shared;
    }

    private Backend() throws Exception {
        dataDir = Paths.get(System.getProperty("norroren.stubs.dir", "stubs/data"));
        Properties site = new Properties();
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("site.properties"))) {
            site.load(reader);
        }
        siteId = site.getProperty("siteId");
        token = site.getProperty("token");

        workDir = Files.createTempDirectory("norroren-backend");
        Files.createDirectories(workDir.resolve("videos"));
        keyStore = workDir.resolve("server.p12");
        trustStore = workDir.resolve("trust.p12");
        makeCertificate();
        logo = makeLogo();

        SSLContext ssl = sslContext();
        // The JDK's TLS classes are set up now, before a Robolectric sandbox puts Conscrypt first
        // among the JVM's security providers: set up under it, they fail (unhandled ECFieldF2m).
        ssl.createSSLEngine();
        marker = new MarkerServer(ssl);
        marker.start();
        if (!marker.started.await(20, TimeUnit.SECONDS)) {
            throw new IllegalStateException("event marker server did not start");
        }

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        // Fixed paths, and the paths of the URIs that config.json and feedback-form.json hand out.
        routes.put("/mobile/bootstrap", this::bootstrap);
        routes.put("/mobile/config", this::configuration);
        routes.put("/userfilter/config", this::userFilter);
        JsonObject config = gson.fromJson(fill(read("config.json")), JsonObject.class);
        routes.put(uriPath(config, "baseConfig", "eventTrackingUri"), this::events);
        routes.put(uriPath(config, "baseConfig", "replayUploadUri"), this::video);
        routes.put(uriPath(config, "feedbackConfig", "feedbackDataUri"), this::feedbackForm);
        routes.put(uriPath(config, "feedbackConfig", "feedbackPostUri"), this::feedbackAnswer);
        JsonObject form = gson.fromJson(fill(read("feedback-form.json")), JsonObject.class);
        routes.put(uriPath(form, "fb", "logoPic"), this::logo);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    public void useForSdk() {
        System.setProperty("norroren.configUrl", bootstrapUrl());
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", storePassword);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    public String bootstrapUrl() {
        return baseUrl() + "mobile/bootstrap";
    }

    public String siteId() {
        return siteId;
    }

    public String token() {
        return token;
    }

    public List<String> configRequests() {
        return new ArrayList<>(configRequests);
    }

    public List<String> userFilterRequests() {
        return new ArrayList<>(userFilterRequests);
    }

    public List<Map<String, Object>> events() {
        return new ArrayList<>(events);
    }

    public List<Map<String, String>> videos() {
        return new ArrayList<>(videos);
    }

    public List<String> feedbackAnswers() {
        return new ArrayList<>(feedbackAnswers);
    }

    public List<String> markerMessages() {
        return new ArrayList<>(markerMessages);
    }

    /** Sends a message to every connected event marker, as the backend's side of the page would. */
    public void sendToMarkers(String message) {
        marker.broadcast(message);
    }

    /** Changes one value ("section.key") of the configuration later requests receive, until clear(). */
    public void setConfig(String sectionAndKey, Object value) {
        configChanges.put(sectionAndKey, value);
    }

    /** While set, event uploads are answered 503 (Service Unavailable), until clear(). */
    public void refuseEvents(boolean refused) {
        eventsRefused = refused;
    }

    /** Serves this form text (with the placeholders of feedback-form.json) instead of that file, until clear(). */
    public void setFeedbackForm(String formText) {
        feedbackFormText = formText;
    }

    public void clear() {
        feedbackFormText = null;
        configChanges.clear();
        eventsRefused = false;
        configRequests.clear();
        userFilterRequests.clear();
        events.clear();
        videos.clear();
        feedbackAnswers.clear();
        markerMessages.clear();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            marker.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (Backend.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Backend backend = shared();
        System.out.println("baseUrl      " + backend.baseUrl());
        System.out.println("bootstrapUrl " + backend.bootstrapUrl());
        System.out.println("siteId       " + backend.siteId());
        System.out.println("token        " + backend.token());
        System.out.println("marker       wss://" + HOST + ":" + backend.marker.getPort() + "/");
        System.out.println("trustStore   " + backend.trustStore + " (PKCS12, password " + backend.storePassword + ")");
    }

    // ---- HTTP exchanges ----

    private void dispatch(HttpExchange exchange) {
        try {
            Route route = routes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                route.handle(exchange);
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, gson.toJson(Map.of("error", String.valueOf(e))));
            } catch (Exception ignored) {
                // the answer was already under way
            }
        } finally {
            exchange.close();
        }
    }

    /** The base URL, URL-safe Base64, its first five characters moved to the end. */
    private void bootstrap(HttpExchange exchange) throws Exception {
        send(exchange, 200, rotatedBase64(baseUrl()), "text/plain");
    }

    private void configuration(HttpExchange exchange) throws Exception {
        configRequests.add(pathAndQuery(exchange));
        if (!credentialsOk(exchange)) {
            send(exchange, 401, "{\"error\":\"invalid site id or token\"}");
            return;
        }
        JsonObject config = gson.fromJson(fill(read("config.json")), JsonObject.class);
        configChanges.forEach((name, value) -> config.getAsJsonObject(name.split("\\.")[0]).add(name.split("\\.")[1], gson.toJsonTree(value)));
        send(exchange, 200, gson.toJson(config));
    }

    private void userFilter(HttpExchange exchange) throws Exception {
        userFilterRequests.add(pathAndQuery(exchange));
        if (!credentialsOk(exchange)) {
            send(exchange, 401, "{\"error\":\"invalid site id or token\"}");
            return;
        }
        String userId = query(exchange).get("userid");
        Map<String, List<String>> filter = gson.fromJson(read("user-filter.json"),
                new TypeToken<Map<String, List<String>>>() { }.getType());
        boolean enabled = !filter.get("replayDisabledUsers").contains(userId);
        send(exchange, 200, gson.toJson(Map.of("ReplayEnabled", enabled)));
    }

    /** A protobuf Message whose packets carry JSON arrays of events, signed by a JWT (HS256, site token). */
    private void events(HttpExchange exchange) throws Exception {
        if (!jwtOk(exchange.getRequestHeaders().getFirst("Authorization"), token)) {
            send(exchange, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        if (eventsRefused) {
            send(exchange, 503, "{\"error\":\"unavailable\"}");
            return;
        }
        MessageFactory.Message message;
        List<Map<String, Object>> received = new ArrayList<>();
        try {
            message = MessageFactory.Message.parseFrom(body(exchange));
            for (MessageFactory.Message.MessagePacket packet : message.getPacketList()) {
                List<Map<String, Object>> list = gson.fromJson(packet.getData().toStringUtf8(),
                        new TypeToken<List<Map<String, Object>>>() { }.getType());
                for (Map<String, Object> event : list) {
                    Map<String, Object> kept = new LinkedHashMap<>(event);
                    kept.put("sid", message.getSid());
                    kept.put("uid", message.getUid());
                    kept.put("cid", message.getCid());
                    received.add(kept);
                }
            }
        } catch (Exception e) {
            send(exchange, 400, gson.toJson(Map.of("error", "bad message: " + e.getMessage())));
            return;
        }
        events.addAll(received);
        send(exchange, 200, gson.toJson(Map.of("status", 1, "sid", message.getSid(), "received", received.size())));
    }

    /** multipart/form-data with the mp4 as its (first) file part; the query describes the video. */
    private void video(HttpExchange exchange) throws Exception {
        if (!credentialsOk(exchange)) {
            send(exchange, 401, "{\"error\":\"invalid site id or token\"}");
            return;
        }
        byte[] file = firstFilePart(body(exchange), exchange.getRequestHeaders().getFirst("Content-Type"));
        if (file == null) {
            send(exchange, 400, "{\"error\":\"no file part\"}");
            return;
        }
        Path stored = workDir.resolve("videos").resolve("video-" + counter.incrementAndGet() + ".mp4");
        Files.write(stored, file);
        Map<String, String> video = new LinkedHashMap<>(query(exchange));
        video.put("file", stored.toAbsolutePath().toString());
        videos.add(video);
        send(exchange, 200, "{\"status\":1}");
    }

    /** ?fid=..&type=fb&version=.. : the form JSON, URL-safe Base64 with its first five characters moved to the end. */
    private void feedbackForm(HttpExchange exchange) throws Exception {
        Map<String, String> query = query(exchange);
        String form = fill(feedbackFormText != null ? feedbackFormText : read("feedback-form.json"));
        String formId = gson.fromJson(form, JsonObject.class).getAsJsonObject("fb").get("feedbackId").getAsString();
        if (!"fb".equals(query.get("type")) || !formId.equals(query.get("fid"))) {
            send(exchange, 404, "{\"error\":\"no such form\"}");
            return;
        }
        send(exchange, 200, rotatedBase64(form), "text/plain");
    }

    /** The answers JSON encoded like the form (Android Base64 with line breaks, first five characters at the end). */
    private void feedbackAnswer(HttpExchange exchange) throws Exception {
        String text = new String(body(exchange), StandardCharsets.UTF_8);
        String json;
        try {
            String base64 = text.substring(text.length() - 5) + text.substring(0, text.length() - 5);
            json = new String(Base64.getUrlDecoder().decode(base64.replaceAll("\\s", "")), StandardCharsets.UTF_8);
            if (gson.fromJson(json, JsonObject.class) == null) {
                throw new IllegalArgumentException("empty");
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"cannot decode the answers\"}");
            return;
        }
        feedbackAnswers.add(json);
        send(exchange, 200, gson.toJson(Map.of("respondentId", String.valueOf(counter.incrementAndGet()))));
    }

    private void logo(HttpExchange exchange) throws Exception {
        send(exchange, 200, logo, "image/png");
    }

    // ---- helpers ----

    private boolean credentialsOk(HttpExchange exchange) {
        return siteId.equals(exchange.getRequestHeaders().getFirst("x-norroren-site-id"))
                && token.equals(exchange.getRequestHeaders().getFirst("x-norroren-token"));
    }

    /** HS256 signature with the key; time claims (the SDK's iat is odd) are not held against it. */
    private static boolean jwtOk(String jwt, String key) {
        if (jwt == null || key == null) {
            return false;
        }
        try {
            Jws<?> jws = Jwts.parser().setSigningKey(key.getBytes(StandardCharsets.UTF_8)).parseClaimsJws(jwt);
            return "HS256".equals(jws.getHeader().getAlgorithm());
        } catch (ExpiredJwtException | PrematureJwtException e) {
            return "HS256".equals(((JwsHeader<?>) e.getHeader()).getAlgorithm()); // thrown after the signature checked out
        } catch (Exception e) {
            return false;
        }
    }

    private static String rotatedBase64(String text) {
        String encoded = Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        return encoded.substring(5) + encoded.substring(0, 5);
    }

    private String read(String name) throws Exception {
        return Files.readString(dataDir.resolve(name));
    }

    private String fill(String text) {
        return text.replace("${baseUrl}", baseUrl())
                .replace("${host}", HOST)
                .replace("${httpPort}", String.valueOf(http.getAddress().getPort()))
                .replace("${wssPort}", String.valueOf(marker.getPort()))
                .replace("${siteId}", siteId)
                .replace("${token}", token);
    }

    private static String uriPath(JsonObject root, String section, String key) {
        return URI.create(root.getAsJsonObject(section).get(key).getAsString()).getPath();
    }

    private static String pathAndQuery(HttpExchange exchange) {
        URI uri = exchange.getRequestURI();
        return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static byte[] body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static byte[] firstFilePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.toLowerCase().contains("boundary=")) {
            return null;
        }
        String boundary = contentType.replaceAll("(?i)^.*boundary=\"?([^\";]+)\"?.*$", "$1");
        String delimiter = "--" + boundary;
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indexes match
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int headersStart = text.indexOf("\r\n", at) + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = headersEnd < 0 ? -1 : text.indexOf("\r\n" + delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            if (text.substring(headersStart, headersEnd).toLowerCase().contains("filename=")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            at = next + 2;
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String json) throws Exception {
        send(exchange, code, json, "application/json");
    }

    private static void send(HttpExchange exchange, int code, String text, String type) throws Exception {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes, String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- certificate, logo ----

    /** A self-signed certificate for 127.0.0.1/localhost made with the JDK's keytool, and a trust store holding it. */
    private void makeCertificate() throws Exception {
        Path cert = workDir.resolve("server.pem");
        keytool("-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", storePassword, "-keypass", storePassword);
        keytool("-exportcert", "-rfc", "-alias", "backend", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", storePassword);
        keytool("-importcert", "-noprompt", "-alias", "backend", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", storePassword);
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + " failed: " + output);
        }
    }

    private SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, storePassword.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static byte[] makeLogo() throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E88E5));
        graphics.fillRect(0, 0, 96, 96);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- event marker ----

    /**
     * wss://host:port/&lt;siteId&gt;/token=&lt;JWT&gt;, the JWT signed (HS256) with the site id. A
     * register-device message is answered with a connect message carrying a confirmation code;
     * every message is recorded in order.
     */
    private final class MarkerServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        MarkerServer(SSLContext ssl) throws Exception {
            super(new InetSocketAddress(InetAddress.getByName(HOST), 0));
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
            setReuseAddr(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder answer = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            String path = request.getResourceDescriptor();
            int at = path.indexOf("/token=");
            if (at < 0 || !path.substring(0, at).equals("/" + siteId) || !jwtOk(path.substring(at + 7), siteId)) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "invalid site id or token");
            }
            return answer;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            markerMessages.add(message);
            String type = null;
            try {
                type = gson.fromJson(message, JsonObject.class).get("type").getAsString();
            } catch (Exception ignored) {
                // recorded all the same
            }
            if ("register-device".equals(type)) {
                String code = String.format("%06d", random.nextInt(1_000_000));
                conn.send(gson.toJson(Map.of("type", "connect", "confirmationCode", code)));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
