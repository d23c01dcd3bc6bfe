package com.example.winbox.services.apis;

import com.example.winbox.services.apis.fcm.FCMConnector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the app backend: its JSON body and the connector that sends it.
 */
public abstract class Request {
    private FCMConnector connector;

    public void setConnector(FCMConnector connector) {
        this.connector = connector;
    }

    public abstract JSONObject toJson() throws JSONException;
}
