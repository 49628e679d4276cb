package com.baidu.hi.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;


/**
 * The app's status bar notifications: their channels and common look.
 */
public class MessageBox {

    /** Makes the channel (Android 8 and later) under the given name and description resources. */
    public static void createNotificationChannel(Context context, String channelId, int nameRes, int descRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, context.getString(nameRes),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(context.getString(descRes));
                manager.createNotificationChannel(channel);
            }
        }
    }

    /** The look every notification of the app shares: the chat icon, and it goes away when tapped. */
    public static void applyNotificationStyle(NotificationCompat.Builder builder) {
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setAutoCancel(true);
    }
}
