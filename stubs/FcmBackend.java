/*
 * Stand-in for the app's backend (the server behind BuildConfig.FCM_SERVER_URL, which can't be had
 * here). Needs the JDK alone: java stubs/FcmBackend.java PORT
 * A POST to /api/fcm/register whose JSON body holds a token, and a uuid when one is given, is kept
 * and printed on a line of its own, and answered 200; a body without a token gets 400, any other
 * request 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FcmBackend {
    /** token -> uuid ("" when the token came without one) */
    private static final Map<String, String> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FcmBackend::handle);
        server.start();
        System.out.println("FCM backend stand-in listening on http://127.0.0.1:" + port + "/api/fcm/register");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !"/api/fcm/register".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = field(body, "token");
        if (token == null) {
            answer(exchange, 400, "{\"error\":\"token missing\"}");
            return;
        }
        String uuid = field(body, "uuid");
        registrations.put(token, uuid == null ? "" : uuid);
        System.out.println("registered token=" + token + (uuid == null ? "" : " uuid=" + uuid)
                + " (" + registrations.size() + " registered)");
        answer(exchange, 200, "{\"status\":\"registered\"}");
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
