package com.example.winbox.services.apis.fcm.request;

import com.example.winbox.services.apis.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a user's id together with the device's FCM token
 */
public class RegisterFCMUserRequest extends Request {
    private final String userId;
    private final String fcmToken;

    public RegisterFCMUserRequest(String userId, String fcmToken) {
        this.userId = userId;
        this.fcmToken = fcmToken;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("uuid", userId).put("token", fcmToken);
    }
}
