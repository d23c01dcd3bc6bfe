/*
 * Stand-in for Firebase Cloud Messaging's client library (Google's push service can't be had
 * here). It keeps the token and the topic subscriptions on the device itself, with only the
 * members that the app calls, and answers through real Play services Tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    /** The characters that FCM allows in a topic name. */
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]+");

    private static FirebaseMessaging instance;

    private final Set<String> subscribedTopics = new LinkedHashSet<>();
    private String token;
    private Exception tokenError;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Hands out the token that this device got on its first fetch. */
    public synchronized Task<String> getToken() {
        if (tokenError != null) {
            return Tasks.forException(tokenError);
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeSubscription(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeSubscription(topic, false);
    }

    private synchronized Task<Void> changeSubscription(String topic, boolean subscribe) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            subscribedTopics.add(topic);
        } else {
            subscribedTopics.remove(topic);
        }
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to now. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(subscribedTopics));
    }

    /** Makes every token fetch fail with the given error, or succeed again with null; for tests. */
    public synchronized void setTokenError(Exception error) {
        tokenError = error;
    }
}
