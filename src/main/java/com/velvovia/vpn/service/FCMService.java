/*
 * Handles Firebase Cloud Messaging messages and can show a local notification that opens a deep
 * link. A message gives a notification only when its data map is not empty, show_notify reads as
 * true and a notification payload is present. The notification reuses the payload's title and
 * body, and tapping it sends ACTION_VIEW for the deep_link URI. New tokens are ignored.
 */
package com.velvovia.vpn.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import free.vpnunblock.proxy.pro.R;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();

        if (data.size() > 0) {
            // Boolean.valueOf is true only for "true" in any letter case. A missing key, "1" or
            // "yes" all give false.
            boolean showNotify = Boolean.valueOf(data.get("show_notify"));
            String deepLink = data.get("deep_link");
            if (showNotify && remoteMessage.getNotification() != null) {
                showNotification(remoteMessage.getNotification(), deepLink);
            }
        }
    }

    private void showNotification(RemoteMessage.Notification notification, String deepLink) {
        try {
            // A missing deep_link makes Uri.parse throw on null; the catch at the end swallows it,
            // and no notification is shown.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once.
            // FLAG_IMMUTABLE is required when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "FCM");
            notificationBuilder.setSmallIcon(R.drawable.icon_vpn_status_connected);
            notificationBuilder.setContentTitle(notification.getTitle());
            notificationBuilder.setContentText(notification.getBody());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(defaultSoundUri);
            notificationBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android O a notification must belong to an existing channel. Creating the FCM
            // channel again on each message does nothing once it exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("FCM", "Snap FCM", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed id 0 makes each new notification replace the previous one rather than
            // stack.
            notificationManager.notify(0, notificationBuilder.build());
        } catch (Exception ignored) {
        }
    }
}
