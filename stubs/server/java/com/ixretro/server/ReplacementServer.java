/*
 * Replacement for the app's backend, which can't be had here: one small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver, JSON through Jackson 1 as the app uses) that serves every base
 * the app knows under its own path prefix: "" (the api host), /api/v3, /media/api/v3, /stream-api
 * and /s3. State is kept in memory (Store). The app is pointed at it with the system property
 * ixretro.server (see ServiceEndpoints). Run alone: README, "Replacement server".
 */
package com.ixretro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementServer {

    /** A request that ends in an error status with a short text body. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    /** Handles one route; returns the JSON body (a Map, List, String...), or null for "Void". */
    public interface Route {
        Object handle(Call call) throws IOException;
    }

    /** A route that runs without the store lock (the long-poll); it takes the lock itself when it reads the state. */
    public interface Unlocked extends Route {
    }

    /** One request: its parameters (query, form or multipart), body, and the response. */
    public class Call {
        public final HttpExchange exchange;
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public byte[] body;
        boolean answered;

        Call(HttpExchange exchange, String method, String path) {
            this.exchange = exchange;
            this.method = method;
            this.path = path;
        }

        public String p(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        public boolean flag(String name) {
            return "true".equalsIgnoreCase(params.get(name));
        }

        /** The account the request's access_token belongs to; 401 without a valid one. */
        public Store.Account me() {
            Store.Account account = store.byToken(params.get("access_token"));
            if (account == null) {
                throw new Fail(401, "a valid access_token is required");
            }
            return account;
        }

        /** Sends a body of another type than JSON (text, images, HTML). */
        public void send(int status, String contentType, byte[] data) throws IOException {
            answered = true;
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        }
    }

    public static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private Store store;
    private HttpServer http;
    private String base;

    /** Registers a route: prefix "" (api host), "/api/v3", "/media/api/v3", "/stream-api" or "/s3". */
    public void on(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    public Store store() {
        return store;
    }

    /** The address the app is given as ixretro.server, e.g. http://127.0.0.1:8080. */
    public String base() {
        return base;
    }

    public ReplacementServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(this);
        new AccountRoutes(this, store);
        new YappRoutes(this, store);
        new SocialRoutes(this, store);
        new EventRoutes(this, store);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** Requests being answered (long polls aside), and when the last one arrived. */
    private final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastRequest;

    /** True when no request (long polls aside) is being answered and none came for the given time. */
    public boolean idleFor(long millis) {
        return busy.get() == 0 && System.currentTimeMillis() - lastRequest >= millis;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Call call = new Call(exchange, method, path);
        boolean counted = !path.startsWith("/stream-api/");
        if (counted) {
            busy.incrementAndGet();
            lastRequest = System.currentTimeMillis();
        }
        try {
            readParams(call);
            Route route = routes.get(method + " " + path);
            if (route == null && "HEAD".equals(method)) {
                route = routes.get("GET " + path);
            }
            for (Map.Entry<String, Route> each : routes.entrySet()) {
                String key = each.getKey();
                if (route == null && key.endsWith("*") && (method + " " + path).startsWith(key.substring(0, key.length() - 1))) {
                    route = each.getValue();
                }
            }
            if (route == null) {
                throw new Fail(404, "no such endpoint: " + method + " " + path);
            }
            Object result;
            if (route instanceof Unlocked) {
                result = route.handle(call);
            } else {
                synchronized (store) {
                    result = route.handle(call);
                }
            }
            if (!call.answered) {
                if (result == null) {
                    call.send(200, "application/json; charset=utf-8", new byte[0]);
                } else {
                    call.send(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(result));
                }
            }
        } catch (Fail fail) {
            if (!call.answered) {
                call.send(fail.status, "text/plain; charset=utf-8",
                        String.valueOf(fail.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            if (!call.answered) {
                call.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            if (counted) {
                lastRequest = System.currentTimeMillis();
                busy.decrementAndGet();
            }
        }
    }

    private void readParams(Call call) throws IOException {
        parseForm(call.exchange.getRequestURI().getRawQuery(), call.params);
        call.body = readAll(call.exchange.getRequestBody());
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return;
        }
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(call.body, StandardCharsets.UTF_8), call.params);
        } else if (type.startsWith("multipart/")) {
            Multipart.parse(type, call.body, call.params, call.files);
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A plain placeholder picture: a square in a colour taken from the name, as PNG. */
    public static byte[] picture(String name) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(0x404040 | (name.hashCode() & 0xbfbfbf)));
        graphics.fillRect(0, 0, 120, 120);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static ReplacementServer running;

    /**
     * For the app's host (the tests and the launcher): starts one server in this process on a free
     * port and points the app at it, unless ixretro.server already names one.
     */
    public static synchronized ReplacementServer forApp() throws IOException {
        if (running == null && System.getProperty("ixretro.server") == null) {
            running = new ReplacementServer().start(0);
            System.setProperty("ixretro.server", running.base());
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ReplacementServer server = new ReplacementServer().start(port);
        System.out.println("Replacement server on " + server.base()
                + " (start the app with -Dixretro.server=" + server.base() + ")");
    }
}
