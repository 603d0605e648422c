/*
 * Turns each Firebase Cloud Messaging message that carries a notification payload into a
 * high-priority notification that opens MainActivity when tapped. Data-only messages produce
 * nothing.
 */
package com.welderex.films;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Builder and channel must use the same id; the channel's importance is kept by the system
     * once created, so changing it needs a new id.
     */
    private static final String CHANNEL_ID = "heads_up_channel";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Firebase calls this for notification messages only while the app is in the foreground;
        // in the background the system shows them itself.
        if (remoteMessage.getNotification() != null) {
            sendHeadsUpNotification(
                    remoteMessage.getNotification().getTitle(),
                    remoteMessage.getNotification().getBody()
            );
        }
    }

    private void sendHeadsUpNotification(String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 and later require a channel; creating one that already exists does not fail,
        // so this runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Heads Up Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Channel for heads-up notifications");
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require an explicit mutability flag; ONE_SHOT lets the intent fire
        // only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // Heads-up
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0, builder.build());
    }
}
