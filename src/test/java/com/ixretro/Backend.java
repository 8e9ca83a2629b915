package com.ixretro;

import com.ixretro.server.ReplacementServer;
import com.ixretro.server.Store;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Test side: talks to the replacement server over HTTP, as another client of it would. */
public final class Backend {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private Backend() {
    }

    public static String base() throws IOException {
        ReplacementServer.forApp();
        return System.getProperty("ixretro.server");
    }

    /** A fresh username, unique in this JVM. */
    public static String uniqueName(String prefix) {
        return prefix + COUNT.incrementAndGet() + Long.toString(System.nanoTime() % 100000, 36);
    }

    /** Signs up a user, opens the verification link the server mailed, and returns the sign-up response. */
    public static Map<String, Object> verifiedUser(String username, String password) throws IOException {
        Map<String, Object> login = call("POST", "/signup", "email_address=" + username + "@example.com&password="
                + password + "&user_name=" + username);
        call("GET", mailTo(username + "@example.com").substring(base().length()), null);
        return login;
    }

    /** The newest text the server "sent" to an address. */
    public static String mailTo(String address) throws IOException {
        List<String[]> outbox = ReplacementServer.forApp().store().outbox;
        synchronized (ReplacementServer.forApp().store()) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                if (outbox.get(i)[0].equals(address)) {
                    return outbox.get(i)[1];
                }
            }
        }
        throw new AssertionError("nothing was sent to " + address);
    }

    /** The server's state, for checking what it now holds. */
    public static Store store() {
        try {
            return ReplacementServer.forApp().store();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body of a GET, as text. */
    public static String text(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new String(ReplacementServer.readAll(in), "UTF-8");
        }
    }

    /** Calls the server; form is an urlencoded body (or null); returns the parsed JSON or null. */
    @SuppressWarnings("unchecked")
    public static <T> T call(String method, String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        if (status >= 300) {
            throw new IOException(method + " " + path + ": " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String text = body.toString("UTF-8");
            if (text.isEmpty() || !(text.startsWith("{") || text.startsWith("["))) {
                return (T) (text.isEmpty() ? null : text);
            }
            return (T) new ObjectMapper().readValue(text, Object.class);
        }
    }

    public static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }
}
