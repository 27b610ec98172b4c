/*
 * Stands in for the app's own API server, which can't be had: a small HTTP server on loopback (JDK
 * com.sun.net.httpserver, gson) with in-memory data. The app finds it through Constants.ApiUrls, whose host comes
 * from the system property iwala.api.host. Each area's endpoints live in one *Handlers file (an Area) that
 * registers its routes here; shared data (users ...) is in Store.
 */
package com.jt.iwala.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.util.SignUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {
    public static final String HOST_PROPERTY = "iwala.api.host";
    public static final int DEFAULT_PORT = 8089;
    /** Seconds that a signed request's ts may differ from the server's clock. */
    static final long MAX_CLOCK_SKEW = 600;

    /** One area's endpoints: registers its routes on the server. */
    public interface Area {
        void register(ApiServer server);
    }

    /** Answers one request with a JSON body; throws ApiException for an error answer. */
    public interface Handler {
        JsonObject handle(Request request);
    }

    /** A failed request: answered with HTTP status {@code httpStatus} and {"status":"failed", key: message}. */
    public static class ApiException extends RuntimeException {
        final int httpStatus;
        final String key;

        public ApiException(String message) {
            this(200, "error", message);
        }

        public ApiException(int httpStatus, String key, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.key = key;
        }
    }

    /** The form-body and query parameters of one request (the signature parameters included). */
    public static final class Request {
        public final Map<String, String> params;

        Request(Map<String, String> params) {
            this.params = params;
        }

        public String get(String key) {
            return params.get(key);
        }

        /** The parameter's value; a missing or empty one fails the request. */
        public String require(String key) {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                throw new ApiException("缺少参数: " + key);
            }
            return value;
        }
    }

    private static ApiServer running;

    public final Store store = new Store();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<Class<?>, Area> areas = new LinkedHashMap<>();
    private HttpServer http;
    private ExecutorService executor;

    public ApiServer() {
        add(new SettingHandlers());
        add(new LoginHandlers());
        add(new MeHandlers());
        add(new UserHandlers());
        add(new UploadHandlers());
        add(new LiveHandlers());
        add(new MessageHandlers());
        add(new PictureHandlers());
        add(new HomeHandlers());
        add(new AudioHandlers());
    }

    private void add(Area area) {
        areas.put(area.getClass(), area);
        area.register(this);
    }

    /** The area's handler object, e.g. to look at its data in a test. */
    public <T extends Area> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    /** Answers signed requests to the path of {@code url} (an ApiUrls constant, template or path) with {@code handler}. */
    public void route(String url, Handler handler) {
        int query = url.indexOf('?');
        routes.put(URI.create(query < 0 ? url : url.substring(0, query)).getPath(), handler);
    }

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.createContext("/gift/", this::giftPicture);
        http.createContext("/page/", this::page);
        http.start();
    }

    /** The port it listens on (start(0) takes a free one). */
    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** Starts the one server of this JVM on the port of the iwala.api.host property (default 8089), once. */
    public static synchronized ApiServer startFromProperty() throws IOException {
        if (running == null) {
            String host = System.getProperty(HOST_PROPERTY);
            int port = host == null ? -1 : URI.create(host).getPort();
            ApiServer server = new ApiServer();
            server.start(port > 0 ? port : DEFAULT_PORT);
            running = server;
        }
        return running;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject body;
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = new HashMap<>();
            parseParams(uri.getRawQuery(), query);
            Map<String, String> params = new HashMap<>();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseParams(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            // the signed query wins over a body param of the same name
            params.putAll(query);
            Handler handler = routes.get(uri.getPath());
            if (handler == null) {
                throw new ApiException(404, "error", "no such endpoint: " + uri.getPath());
            }
            checkSign(uri.getPath(), query);
            body = handler.handle(new Request(params));
        } catch (ApiException e) {
            status = e.httpStatus;
            body = failed(e.key, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = failed("error", String.valueOf(e));
        }
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A gift's logo (LiveHandlers names them under /gift/): every one answers the placeholder picture gift.png. */
    private void giftPicture(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try (InputStream in = ApiServer.class.getResourceAsStream("gift.png")) {
            bytes = readAll(in);
        }
        send(exchange, 200, "image/png", bytes);
    }

    /** The app's web pages (ApiUrls protocolUrl, secretProtocolUrl, advertUrl): one plain HTML page each. */
    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String title = path.equals(URI.create(ApiUrls.protocolUrl).getPath()) ? "用户协议"
                : path.equals(URI.create(ApiUrls.secretProtocolUrl).getPath()) ? "隐私政策"
                : path.equals(URI.create(ApiUrls.advertUrl).getPath()) ? "活动" : null;
        if (title == null) {
            send(exchange, 404, "application/json; charset=utf-8",
                    failed("error", "no such page: " + path).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Recomputes the signature of the URL's query as the app's SignUtils makes it (always as GET, over the query
     * params without ts and sign); a missing or wrong one, or a ts too far from the server's clock, is refused.
     */
    private static void checkSign(String path, Map<String, String> query) {
        Map<String, String> signed = new HashMap<>(query);
        String ts = signed.remove("ts");
        String sign = signed.remove("sign");
        if (ts == null || sign == null || !sign.equals(SignUtils.sign("GET", path, signed, ts))) {
            throw new ApiException(403, "error", "签名错误");
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            if (Math.abs(now - Long.parseLong(ts)) > MAX_CLOCK_SKEW) {
                throw new ApiException(403, "error", "请求已过期");
            }
        } catch (NumberFormatException e) {
            throw new ApiException(403, "error", "签名错误");
        }
    }

    /** {"status":"success"}: handlers add their fields to it. */
    public static JsonObject success() {
        JsonObject json = new JsonObject();
        json.addProperty("status", "success");
        return json;
    }

    /** A success answer carrying data. */
    public static JsonObject success(JsonElement data) {
        JsonObject json = success();
        json.add("data", data);
        return json;
    }

    /** {"status":"failed", key: message}: the screens read the message under "error" or "error_message". */
    public static JsonObject failed(String key, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "failed");
        json.addProperty(key, message);
        return json;
    }

    private static void parseParams(String raw, Map<String, String> params) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
