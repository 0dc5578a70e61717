package com.facebook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphResponse (not rebuilt): the HTTP status and JSON body that
 * the stand-in Graph API (GraphRequest) answered. getConnection gives a connection object that
 * only reports that status; nothing is sent over the network.
 */
public class GraphResponse {

    private final String graphPath;
    private final int responseCode;
    private final JSONObject body;

    GraphResponse(String graphPath, int responseCode, JSONObject body) {
        this.graphPath = graphPath;
        this.responseCode = responseCode;
        this.body = body;
    }

    public HttpURLConnection getConnection() {
        // HttpURLConnection has a responseCode field of its own, so the status is copied first.
        final int status = responseCode;
        try {
            return new HttpURLConnection(new URL("https://graph.facebook.com/" + graphPath)) {
                @Override
                public int getResponseCode() throws IOException {
                    return status;
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer's JSON body; null when the request failed (the error is in toString). */
    public JSONObject getJSONObject() {
        return responseCode == HttpURLConnection.HTTP_OK ? body : null;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + responseCode + ", body: " + body + "}";
    }
}
