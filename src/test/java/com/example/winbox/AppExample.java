package com.example.winbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The README's start command: plays Android's part (Robolectric is the host here) and no more.
 * Not in the normal test run; started with -Dtest=AppExample and the push message's title, body,
 * url and image as -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;

        // The launcher starts the app; the main looper runs until the backend has answered
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("FCMService").stream().noneMatch(
                log -> log.msg.contains("FCM token response received") || log.msg.contains("Error sending FCM token")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        // A push message arrives
        Map<String, String> data = new HashMap<>();
        for (String key : new String[]{"title", "body", "url"}) {
            if (System.getProperty(key) != null) {
                data.put(key, System.getProperty(key));
            }
        }
        String image = System.getProperty("image");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("example", data,
                new RemoteMessage.Notification(null, null, image == null ? null : Uri.parse(image))));

        Notification shown = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(0);
        System.out.println("Notification: " + shown.extras.getString(Notification.EXTRA_TITLE)
                + " | " + shown.extras.getString(Notification.EXTRA_TEXT)
                + " | picture: " + (shown.getLargeIcon() != null)
                + " | action: " + (shown.actions == null ? "none" : shown.actions[0].title));

        // The user taps it
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        System.out.println("Page shown: " + MainActivityTest.loadedUrl(opened));
    }
}
