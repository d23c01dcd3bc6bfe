package com.example.winbox.services.apis.fcm;

import com.example.winbox.services.apis.Request;
import com.example.winbox.services.apis.Response;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs requests as JSON to the FCM endpoint of the app backend
 */
public class FCMConnector {
    private final String serverUrl;

    public FCMConnector(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Blocks until the server has answered; a failed connection throws.
     */
    public Response send(Request request) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJson().toString().getBytes(StandardCharsets.UTF_8));
            }

            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            return new Response(statusCode, connection.getHeaderFields(), body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
