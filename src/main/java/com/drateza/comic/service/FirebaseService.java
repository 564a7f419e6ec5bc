package com.drateza.comic.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.drateza.comic.R;
import com.drateza.comic.log.Logger;
import com.drateza.comic.model.CustomAction;
import com.drateza.comic.ui.activity.SourceSelectActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Shows each push as a notification. Tapping it opens the launcher screen with the push's
 * CustomAction JSON in the "data" extra, which MainActivity then handles.
 */
public class FirebaseService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseService";
    private static final String CHANNEL_ID = "push";

    /**
     * True for an intent that a push notification started.
     */
    public static boolean isNotification(Intent intent) {
        return intent != null && intent.hasExtra("data");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String data = remoteMessage.getData().get("data");
        Logger.d(TAG, "push data = %s", data);
        CustomAction action = CustomAction.fromString(data);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Nothing to show or to open.
        if (action == null && notification == null) {
            return;
        }
        String title = notification != null ? notification.getTitle() : action.title;
        String text = notification != null ? notification.getBody() : action.msg;

        Intent intent = new Intent(this, SourceSelectActivity.class);
        intent.putExtra("data", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each push gets its own id, so an earlier notification keeps its own payload.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }
}
