package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's notification channel, for Android 8 and later.
 */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "roomvpn";

    private static NotificationChannel channel;

    private NotificationHelper() {
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    /** Builds the channel once; low importance keeps the ongoing notification silent. */
    public static synchronized void ensureChannel() {
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static synchronized NotificationChannel createChannel() {
        ensureChannel();
        return channel;
    }
}
