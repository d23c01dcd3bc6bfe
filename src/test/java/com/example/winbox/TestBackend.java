package com.example.winbox;

import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app backend in tests: a local HTTP server that keeps each request body and answers status. */
public final class TestBackend implements AutoCloseable {
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;
    public volatile int status = 200;

    public TestBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/fcm/register";
    }

    public JSONObject nextBody() throws Exception {
        String body = bodies.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing POSTed to the backend", body);
        return new JSONObject(body);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
