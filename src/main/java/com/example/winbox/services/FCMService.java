package com.example.winbox.services;

import android.os.Handler;
import android.util.Log;

import com.example.winbox.BuildConfig;
import com.example.winbox.enums.FCMTopics;
import com.example.winbox.services.apis.Response;
import com.example.winbox.services.apis.fcm.FCMConnector;
import com.example.winbox.services.apis.fcm.request.RegisterFCMUserRequest;
import com.example.winbox.services.apis.fcm.request.SendFCMRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;

/**
 * FCM Service class to handle Firebase Cloud Messaging operations
 * Uses FCMConnector to send FCM tokens to the server
 */
public class FCMService {
    private static final String TAG = "FCMService";

    /**
     * These fields are written from Task completion listeners, which Play services runs on the
     * main thread.
     */
    private String fcmToken = null;
    private boolean isTokenReady = false;
    private boolean isSubscribedToTopics = false;

    // Retry mechanism for fetching FCM token
    private static final int MAX_TOKEN_RETRY_ATTEMPTS = 5;
    private static final long TOKEN_RETRY_DELAY_MS = 3000; // 3 seconds
    /**
     * Counts failed fetches in the current run and is reset to 0 on success or when the run gives
     * up. With a limit of 5 and a 3 s delay, a run makes at most 5 fetches spread over at least 12 s.
     */
    private int tokenRetryAttempts = 0;

    /**
     * Construction starts the token fetch at once. The token, the topic subscriptions and the
     * server call all follow asynchronously, so isTokenReady is still false when the constructor
     * returns.
     */
    public FCMService() {
        // Start the token retry mechanism
        initializeFCMTokenWithRetry();
    }

    /**
     * Initialize FCM token with retry mechanism
     */
    private void initializeFCMTokenWithRetry() {
        Log.d(TAG, "Initializing FCM token... (Attempt " + (tokenRetryAttempts + 1) + "/" + MAX_TOKEN_RETRY_ATTEMPTS + ")");

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        fcmToken = task.getResult();
                        // This must be set before subscribing and sending, since both return early
                        // while it is false.
                        isTokenReady = true;
                        tokenRetryAttempts = 0; // Reset retry counter on success
                        Log.d(TAG, "FCM Token successfully initialized!");

                        // Automatically subscribe to all channels once token is ready
                        subscribeToAllChannels();

                        // Send FCM token to server
                        sendFCMToken(BuildConfig.FCM_SERVER_URL);
                    } else {
                        Log.e(TAG, "❌ Failed to initialize FCM token", task.getException());

                        // Retry logic
                        tokenRetryAttempts++;
                        if (tokenRetryAttempts < MAX_TOKEN_RETRY_ATTEMPTS) {
                            // new Handler() binds to the looper of the listener's thread, here the
                            // main thread.
                            Log.d(TAG, "Retrying FCM token initialization in " + TOKEN_RETRY_DELAY_MS + "ms...");

                            // Schedule retry after delay
                            new Handler().postDelayed(() -> {
                                initializeFCMTokenWithRetry();
                            }, TOKEN_RETRY_DELAY_MS);
                        } else {
                            Log.e(TAG, "Max retry attempts reached for FCM token initialization");
                            // The run is over; a manual retry starts a new one.
                            tokenRetryAttempts = 0;
                        }
                    }
                });
    }

    /**
     * Subscribe to all available FCM channels
     */
    public void subscribeToAllChannels() {
        if (!isTokenReady) {
            Log.w(TAG, "⚠️ Cannot subscribe to channels - FCM token not ready yet");
            return;
        }

        if (isSubscribedToTopics) {
            Log.d(TAG, "Already subscribed to all topics");
            return;
        }

        String[] allTopics = FCMTopics.getAllTopicNames();
        Log.d(TAG, "Subscribing to all channels: " + Arrays.toString(allTopics));

        // Each subscription completes asynchronously. The loop returns before any result arrives,
        // so the flag is still false right after this call.
        int[] topicsLeft = {allTopics.length};
        for (String topic : allTopics) {
            subscribeToTopic(topic, new TopicCallback() {
                @Override
                public void onSuccess(String topic) {
                    Log.d(TAG, "Successfully subscribed to channel: " + topic);
                    // The flag is set once every topic has succeeded. A failed topic leaves it
                    // false, so a later call subscribes again.
                    if (--topicsLeft[0] == 0) {
                        isSubscribedToTopics = true;
                    }
                }

                @Override
                public void onFailure(String topic, String error) {
                    Log.e(TAG, "❌ Failed to subscribe to channel: " + topic + " - " + error);
                }
            });
        }
    }

    /**
     * Unsubscribe from all FCM channels
     */
    public void unsubscribeFromAllChannels() {
        // Unlike subscribing, this neither waits for the token nor checks isSubscribedToTopics.
        String[] allTopics = FCMTopics.getAllTopicNames();
        Log.d(TAG, "Unsubscribing from all channels: " + Arrays.toString(allTopics));

        for (String topic : allTopics) {
            unsubscribeFromTopic(topic, new TopicCallback() {
                @Override
                public void onSuccess(String topic) {
                    Log.d(TAG, "Successfully unsubscribed from channel: " + topic);
                    isSubscribedToTopics = false;
                }

                @Override
                public void onFailure(String topic, String error) {
                    Log.e(TAG, "❌ Failed to unsubscribe from channel: " + topic + " - " + error);
                }
            });
        }
    }

    /**
     * Subscribe to a specific FCM topic
     */
    public void subscribeToTopic(String topic, TopicCallback callback) {
        // A missing token is reported through the callback, so callers get the same failure path
        // as a Firebase error. The callback may be null.
        if (!isTokenReady) {
            Log.w(TAG, "⚠️ Cannot subscribe to topic - FCM token not ready yet");
            if (callback != null) {
                callback.onFailure(topic, "FCM token not ready");
            }
            return;
        }

        Log.d(TAG, "Subscribing to topic: " + topic);

        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Successfully subscribed to topic: " + topic);
                        if (callback != null) {
                            callback.onSuccess(topic);
                        }
                    } else {
                        Log.e(TAG, "Failed to subscribe to topic: " + topic, task.getException());
                        if (callback != null) {
                            // A cancelled task carries no exception, hence the fallback text.
                            String errorMsg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
                            callback.onFailure(topic, errorMsg);
                        }
                    }
                });
    }

    /**
     * Unsubscribe from a specific FCM topic
     */
    public void unsubscribeFromTopic(String topic, TopicCallback callback) {
        Log.d(TAG, "Unsubscribing from topic: " + topic);

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "Successfully unsubscribed from topic: " + topic);
                        if (callback != null) {
                            callback.onSuccess(topic);
                        }
                    } else {
                        Log.e(TAG, "Failed to unsubscribe from topic: " + topic, task.getException());
                        if (callback != null) {
                            String errorMsg = task.getException() != null ? task.getException().getMessage() : "Unknown error";
                            callback.onFailure(topic, errorMsg);
                        }
                    }
                });
    }

    /**
     * Subscribe to multiple topics at once
     */
    public void subscribeToTopics(String[] topics, TopicCallback callback) {
        Log.d(TAG, "Subscribing to multiple topics: " + Arrays.toString(topics));

        // The one callback is shared across all topics. It fires once per topic, and the topic
        // argument tells the calls apart. A null array throws NullPointerException.
        for (String topic : topics) {
            subscribeToTopic(topic, callback);
        }
    }

    /**
     * Unsubscribe from multiple topics at once
     */
    public void unsubscribeFromTopics(String[] topics, TopicCallback callback) {
        Log.d(TAG, "Unsubscribing from multiple topics: " + Arrays.toString(topics));

        for (String topic : topics) {
            unsubscribeFromTopic(topic, callback);
        }
    }

    /**
     * Get all available topic names
     */
    public String[] getAvailableChannels() {
        return FCMTopics.getAllTopicNames();
    }

    /**
     * Check if token is ready
     */
    public boolean isTokenReady() {
        return isTokenReady;
    }

    /**
     * Get current FCM token
     */
    public String getFCMToken() {
        return fcmToken;
    }

    /**
     * Send FCM token to server
     */
    public void sendFCMToken(String serverUrl) {
        // Without a token this returns silently and does not retry, unlike registerFCMUser.
        if (!isTokenReady) {
            Log.w(TAG, "⚠️ Cannot send FCM token - token not ready yet");
            return;
        }

        Log.d(TAG, "🚀 Starting to send FCM token to server: " + serverUrl);
        Log.d(TAG, "📲 FCM Token: [redacted]");

        try {
            Log.d(TAG, "📝 Creating SendFCMRequest...");
            // Create the request with FCM token
            SendFCMRequest request = new SendFCMRequest(fcmToken);

            Log.d(TAG, "🔌 Setting up FCMConnector...");
            // Set up the connector
            FCMConnector connector = new FCMConnector(serverUrl);
            request.setConnector(connector);

            Log.d(TAG, "📡 Sending FCM token request in background thread...");
            // Send the request
            new Thread(() -> {
                try {
                    Log.d(TAG, "🔄 Background thread started, sending FCM token...");
                    // The send runs on a new thread so that a blocking network call stays off the
                    // caller's thread.
                    Response response = connector.send(request);

                    Log.d(TAG, "📨 FCM token response received!");
                    Log.d(TAG, "📊 Status Code: " + response.getStatusCode());
                    Log.d(TAG, "📄 Response Headers: " + response.getHeaders());
                    Log.d(TAG, "📝 Response Body: " + response.getBody());

                    // Only status 200 counts as success. Any other code, including other 2xx
                    // codes, is logged as a failure.
                    if (response.getStatusCode() == 200) {
                        Log.d(TAG, "✅ FCM token sent successfully to server!");
                        Log.d(TAG, "Response: " + response.getBody());
                    } else {
                        Log.e(TAG, "❌ Failed to send FCM token. Status: " + response.getStatusCode());
                        Log.e(TAG, "Response: " + response.getBody());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error sending FCM token: " + e.getMessage(), e);
                }
            }).start();

        } catch (Exception e) {
            // Catches failures while building the request or connector. Errors during sending are
            // caught inside the thread.
            Log.e(TAG, "❌ Error creating FCM token request: " + e.getMessage(), e);
        }
    }

    /**
     * Register FCM user with server using both FCM token and user ID
     */
    public void registerFCMUser(String serverUrl, String userId) {
        // Reschedules itself every 2 s with no attempt limit until the token is ready. new
        // Handler() needs a Looper on the calling thread, or it throws.
        if (!isTokenReady) {
            Log.w(TAG, "⚠️ Cannot register FCM user - token not ready yet");
            // Retry after token is ready
            new Handler().postDelayed(() -> {
                registerFCMUser(serverUrl, userId);
            }, 2000); // Wait 2 seconds and retry
            return;
        }

        Log.d(TAG, "🚀 Starting to register FCM user with server: " + serverUrl);
        Log.d(TAG, "🔑 UUID: " + userId);
        Log.d(TAG, "📲 FCM Token: [redacted]");

        try {
            Log.d(TAG, "📝 Creating RegisterFCMUserRequest...");
            // Create the request with user ID and FCM token
            RegisterFCMUserRequest request = new RegisterFCMUserRequest(userId, fcmToken);

            Log.d(TAG, "🔌 Setting up FCMConnector...");
            // Set up the connector
            FCMConnector connector = new FCMConnector(serverUrl);
            request.setConnector(connector);

            Log.d(TAG, "📡 Sending FCM registration request in background thread...");
            // Send the request
            new Thread(() -> {
                try {
                    Log.d(TAG, "🔄 Background thread started, sending FCM registration...");
                    Response response = connector.send(request);

                    Log.d(TAG, "📨 FCM registration response received!");
                    Log.d(TAG, "📊 Status Code: " + response.getStatusCode());
                    Log.d(TAG, "📄 Response Headers: " + response.getHeaders());
                    Log.d(TAG, "📝 Response Body: " + response.getBody());

                    if (response.getStatusCode() == 200) {
                        Log.d(TAG, "✅ FCM user registered successfully with server!");
                        Log.d(TAG, "Response: " + response.getBody());
                    } else {
                        Log.e(TAG, "❌ Failed to register FCM user. Status: " + response.getStatusCode());
                        Log.e(TAG, "Response: " + response.getBody());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error registering FCM user: " + e.getMessage(), e);
                }
            }).start();

        } catch (Exception e) {
            Log.e(TAG, "❌ Error creating FCM registration request: " + e.getMessage(), e);
        }
    }

    /**
     * Manual retry for FCM token initialization
     */
    public void retryTokenInitialization() {
        // After the automatic retries are used up, this starts a new run of tries (the counter
        // goes back to 0 when a run gives up).
        if (!isTokenReady) {
            Log.d(TAG, "Manual retry of FCM token initialization");
            initializeFCMTokenWithRetry();
        }
    }

    /**
     * Interface for topic subscription callbacks
     */
    public interface TopicCallback {
        /**
         * Called on the main thread from the Task listener, or synchronously from subscribeToTopic
         * when the token is missing.
         */
        void onSuccess(String topic);
        void onFailure(String topic, String error);
    }
}
