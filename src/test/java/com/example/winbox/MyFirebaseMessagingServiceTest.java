package com.example.winbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private static final String URL = "https://web.frontend.example/news";

    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = service.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** Hands the service a message and reads back the one notification it shows. */
    private Notification receive(Map<String, String> data, RemoteMessage.Notification payload) {
        service.onMessageReceived(new RemoteMessage("sender", data, payload));
        assertEquals(1, notifications.size());
        assertNotNull(manager.getNotificationChannel("default_channel"));
        return notifications.getNotification(0);
    }

    @Test
    public void dataPayloadWinsAndItsUrlOpensFromTapAndAction() {
        Notification shown = receive(Map.of("title", "Data title", "body", "Data body", "url", URL),
                new RemoteMessage.Notification("Payload title", "Payload body", null));

        assertEquals("Data title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Data body", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(URL, tap.getStringExtra("url"));
        assertEquals(1, shown.actions.length);
        assertEquals("Visit Site", shown.actions[0].title.toString());
        Intent visit = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(Uri.parse(URL), visit.getData());
    }

    @Test
    public void notificationPayloadFillsInAndNoTitleGivesDefault() {
        Notification shown = receive(Map.of(), new RemoteMessage.Notification(null, "Payload body", null));

        assertEquals("New Notification", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Payload body", shown.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(shown.contentIntent).getSavedIntent().hasExtra("url"));
        assertNull(shown.actions);
    }

    @Test
    public void imageBecomesBigPictureUnlessItCannotBeFetched() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/image.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? png : new byte[0]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Notification shown = receive(Map.of(),
                    new RemoteMessage.Notification("Title", "Body", Uri.parse(base + "/image.png")));
            assertNotNull(shown.getLargeIcon());
            assertTrue(shown.extras.containsKey(Notification.EXTRA_PICTURE)
                    || shown.extras.containsKey(Notification.EXTRA_PICTURE_ICON));

            shown = receive(Map.of(), new RemoteMessage.Notification("Title", "Body", Uri.parse(base + "/gone.png")));
            assertNull(shown.getLargeIcon());
            assertFalse(shown.extras.containsKey(Notification.EXTRA_PICTURE)
                    || shown.extras.containsKey(Notification.EXTRA_PICTURE_ICON));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void newTokenIsOnlyLogged() {
        service.onNewToken("new-token");

        assertEquals("Refreshed token received", ShadowLog.getLogsForTag("MyFirebaseMsgService").get(0).msg);
        assertEquals(0, notifications.size());
    }
}
