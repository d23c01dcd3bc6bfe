package com.example.winbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.example.winbox.enums.FCMTopics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String loadedUrl(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /** Needs the build pointed at this machine, as the README's test command does. */
    @Test
    public void startRegistersTokenSubscribesTopicsAndShowsFrontEnd() throws Exception {
        try (TestBackend backend = new TestBackend(URI.create(BuildConfig.FCM_SERVER_URL).getPort())) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            String token = messaging.getToken().getResult();
            assertTrue(messaging.getSubscribedTopics().containsAll(Arrays.asList(FCMTopics.getAllTopicNames())));
            assertEquals(token, backend.nextBody().getString("token"));
            assertEquals(BuildConfig.WEB_BASE_URL, loadedUrl(activity));
            assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void showsTheUrlOfATappedNotification() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", "https://web.frontend.example/offers");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("https://web.frontend.example/offers", loadedUrl(activity));
    }
}
