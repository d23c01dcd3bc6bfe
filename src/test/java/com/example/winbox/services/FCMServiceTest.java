package com.example.winbox.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.winbox.TestBackend;
import com.example.winbox.enums.FCMTopics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

    @After
    public void tokenFetchesSucceedAgain() {
        messaging.setTokenError(null);
    }

    private static void runMainLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static long logged(String prefix) {
        return ShadowLog.getLogsForTag("FCMService").stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    /** Waits for a log line of the background thread that talks to the backend. */
    private static void awaitLog(String message) throws InterruptedException {
        for (int i = 0; i < 100 && logged(message) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(message, 1, logged(message));
    }

    @Test
    public void tokenIsFetchedAndEveryTopicSubscribed() {
        FCMService service = new FCMService();
        assertFalse(service.isTokenReady());

        runMainLooper(0);
        assertTrue(service.isTokenReady());
        assertEquals(messaging.getToken().getResult(), service.getFCMToken());
        assertArrayEquals(new String[]{"general", "updates"}, service.getAvailableChannels());
        assertTrue(messaging.getSubscribedTopics().containsAll(Arrays.asList(FCMTopics.getAllTopicNames())));
    }

    @Test
    public void failingTokenFetchIsTriedFiveTimesThenManualRetryStartsAgain() {
        messaging.setTokenError(new IllegalStateException("SERVICE_NOT_AVAILABLE"));
        FCMService service = new FCMService();

        runMainLooper(2999);
        assertEquals(1, logged("Initializing FCM token"));
        runMainLooper(1);
        assertEquals(2, logged("Initializing FCM token"));
        runMainLooper(60_000);
        assertEquals(5, logged("Initializing FCM token"));

        assertFalse(service.isTokenReady());

        // With the tries used up, a manual retry starts a new run
        messaging.setTokenError(null);
        service.retryTokenInitialization();
        runMainLooper(0);
        assertTrue(service.isTokenReady());
    }

    @Test
    public void topicCallbacksHearEachTopic() {
        List<String> heard = new ArrayList<>();
        FCMService.TopicCallback callback = new FCMService.TopicCallback() {
            @Override
            public void onSuccess(String topic) {
                heard.add("ok " + topic);
            }

            @Override
            public void onFailure(String topic, String error) {
                heard.add("failed " + topic + ": " + error);
            }
        };
        FCMService service = new FCMService();
        service.subscribeToTopic("news", callback);
        assertEquals(List.of("failed news: FCM token not ready"), heard);

        runMainLooper(0);
        heard.clear();
        service.subscribeToTopics(new String[]{"news", "bad topic!"}, callback);
        runMainLooper(0);
        assertEquals(List.of("ok news", "failed bad topic!: Invalid topic name: bad topic!"), heard);
        assertTrue(messaging.getSubscribedTopics().contains("news"));

        service.unsubscribeFromTopics(new String[]{"news"}, callback);
        service.unsubscribeFromAllChannels();
        runMainLooper(0);
        assertFalse(messaging.getSubscribedTopics().contains("news"));
        assertTrue(Collections.disjoint(messaging.getSubscribedTopics(), Arrays.asList(FCMTopics.getAllTopicNames())));
    }

    @Test
    public void sendFCMTokenPostsTokenAndTakesOnly200AsSuccess() throws Exception {
        FCMService service = new FCMService();
        runMainLooper(0);
        try (TestBackend backend = new TestBackend(0)) {
            service.sendFCMToken(backend.url());
            assertEquals(service.getFCMToken(), backend.nextBody().getString("token"));
            awaitLog("✅ FCM token sent successfully to server!");

            backend.status = 500;
            service.sendFCMToken(backend.url());
            backend.nextBody();
            awaitLog("❌ Failed to send FCM token. Status: 500");
        }
    }

    @Test
    public void registerFCMUserWaitsForTokenThenPostsUserIdAndToken() throws Exception {
        try (TestBackend backend = new TestBackend(0)) {
            FCMService service = new FCMService();
            service.registerFCMUser(backend.url(), "user-1");

            runMainLooper(2000);
            JSONObject body = backend.nextBody();
            assertEquals("user-1", body.getString("uuid"));
            assertEquals(service.getFCMToken(), body.getString("token"));
            awaitLog("✅ FCM user registered successfully with server!");
        }
    }
}
