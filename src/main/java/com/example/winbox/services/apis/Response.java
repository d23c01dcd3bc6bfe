package com.example.winbox.services.apis;

import java.util.List;
import java.util.Map;

/**
 * What the server answered: status code, headers and body.
 */
public class Response {
    private final int statusCode;
    private final Map<String, List<String>> headers;
    private final String body;

    public Response(int statusCode, Map<String, List<String>> headers, String body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
