package com.example.winbox.services.apis.fcm.request;

import com.example.winbox.services.apis.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device's FCM token to the server
 */
public class SendFCMRequest extends Request {
    private final String fcmToken;

    public SendFCMRequest(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("token", fcmToken);
    }
}
