/*
 * Turns each incoming Firebase Cloud Messaging message into one system notification.
 * onMessageReceived takes title, body and url from the data payload, then fills a missing title or
 * body, and the image URL, from the notification payload. It hands them to sendNotification, which
 * builds a notification that opens MainActivity. An image is downloaded and shown as a big
 * picture, and a url adds a "Visit Site" button. The image download blocks the thread that
 * delivered the message until it finishes or fails.
 */
package com.example.winbox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Data-payload values win: notification values only replace fields still null, so a
        // message with a data title but no data body shows the data title and the notification
        // body.
        String title = null;
        String body = null;
        String url = null;
        // Only the notification payload can supply an image; the data map's keys are title, body
        // and url.
        Uri imageUrl = null;

        // Data payload processing
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            title = data.get("title");
            body = data.get("body");
            url = data.get("url");
            Log.d(TAG, "Data Payload: " + data.toString());
        }

        // Notification payload processing (merge with data payload if present)
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Log.d(TAG, "Notification Message Body: " + notification.getBody());

            // Use notification payload if data payload wasn't provided
            if (title == null) title = notification.getTitle();
            if (body == null) body = notification.getBody();
            if (notification.getImageUrl() != null) {
                imageUrl = notification.getImageUrl();
                Log.d(TAG, "Image URL from notification: " + imageUrl.toString());
            }
        }

        // Compose notification
        sendNotification(title, body, url, imageUrl);
    }

    @Override
    public void onNewToken(String token) {
        // The new token is only logged here and is not passed anywhere else.
        Log.d(TAG, "Refreshed token received");
    }

    /**
     * Returns null on any failure, including a stream BitmapFactory cannot decode, so the caller
     * simply skips the image. It blocks until the download finishes, then closes the stream and
     * the connection.
     */
    private Bitmap getBitmapFromUrl(String urlString) {
        // Declared outside the try so the finally block can disconnect even when connect() or
        // reading throws.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // Try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting bitmap from url", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendNotification(String title, String messageBody, String url, Uri imageUrl) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // An empty url is treated like a missing one, so no extra is added and no button is shown.
        if (url != null && !url.isEmpty()) {
            intent.putExtra("url", url);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message and
        // replaces its extras with the latest ones, including dropping the url when the new
        // message has none.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String channelId = "default_channel";
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title != null ? title : "New Notification")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Handle image display
        if (imageUrl != null) {
            // This is a network call on the current thread, so posting waits for the download; a
            // null bitmap leaves the notification text-only.
            Bitmap bitmap = getBitmapFromUrl(imageUrl.toString());
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
                // Passing a null bitmap to bigLargeIcon hides the large icon while the
                // notification is expanded, so the picture is not shown twice.
                notificationBuilder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon((Bitmap) null)
                );
            }
        }

        // Add optional button for URL
        if (url != null && !url.isEmpty()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Request code 1 keeps this PendingIntent separate from the one for MainActivity,
            // which uses code 0.
            PendingIntent browserPendingIntent = PendingIntent.getActivity(
                    this,
                    1,
                    browserIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            notificationBuilder.addAction(
                    R.mipmap.ic_launcher,
                    "Visit Site",
                    browserPendingIntent
            );
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on; creating a channel that already exists with the
        // same values does nothing, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "Default Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
