/*
 * Builds the ongoing service notification and one notification per pushed item. Each item goes to
 * a channel chosen from its type and opens the app at a checked path on a fixed host. Both the
 * socket handler and the sync worker call present, and its boolean decides whether the caller
 * acknowledges the item.
 */
package ru.melnovio.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

final class PushNotificationPresenter {
    static final String SERVICE_CHANNEL = "melnovio_service";
    private static final String MESSAGE_CHANNEL = "melnovio_messages";
    private static final String MODERATION_CHANNEL = "melnovio_moderation";
    private static final String COMMUNITY_CHANNEL = "melnovio_community";
    private final Context context;
    private final SecurePushStore store;

    /**
     * Channels are created in the constructor, so on Android 8 and later each notification built
     * afterwards finds its channel.
     */
    PushNotificationPresenter(Context context) {
        this.context = context.getApplicationContext();
        this.store = new SecurePushStore(context);
        createChannels();
    }

    Notification serviceNotification() {
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("https://portal.example/notifications"));
        // Request code 1 keeps the service intent apart from item intents, which use the id's
        // hashCode.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, SERVICE_CHANNEL)
        .setSmallIcon(R.drawable.ic_launcher).setContentTitle(context.getString(R.string.push_service_title))
        .setContentText(context.getString(R.string.push_service_body)).setContentIntent(pendingIntent)
        .setOngoing(true).setSilent(true).setCategory(NotificationCompat.CATEGORY_SERVICE).build();
    }

    /**
     * Returns false without posting when the id is blank, when the notification permission is
     * missing on Android 13 and later, or when markSeen returns false; callers acknowledge only on
     * true.
     */
    boolean present(JSONObject payload) {
        String notificationId = payload.optString("notification_id", "");
        if (notificationId.isBlank()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        if (!store.markSeen(notificationId)) return false;

        String type = payload.optString("type", "activity");
        // Title and body fall back to fixed defaults, short_body is preferred over body, and the
        // two are cut to 120 and 240 characters.
        String title = trim(payload.optString("title", "ТурИнспектор"), 120);
        String body = trim(payload.optString("short_body", payload.optString("body", "Новое уведомление")), 240);
        String deepLink = safePath(payload.optString("deep_link", "/notifications"));
        Intent intent = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
        .setData(Uri.parse("https://portal.example" + deepLink)).putExtra("notification_id", notificationId);
        // The id's hashCode is both request code and notification id, so a repeated id replaces
        // its earlier notification and the intent extras it carries.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId.hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, channel(type))
        .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body)).setContentIntent(pendingIntent)
        .setAutoCancel(true).setCategory(type.contains("message")
        ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_STATUS)
        .setPriority(NotificationCompat.PRIORITY_HIGH).build();
        NotificationManagerCompat.from(context).notify(notificationId.hashCode(), notification);
        return true;
    }

    private void createChannels() {
        // Channels do not exist before Android 8, so nothing is created there; the service channel
        // is low importance and shows no badge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel service = new NotificationChannel(SERVICE_CHANNEL,
        context.getString(R.string.push_service_channel), NotificationManager.IMPORTANCE_LOW);
        service.setDescription(context.getString(R.string.push_service_body));
        service.setShowBadge(false);
        manager.createNotificationChannel(service);
        manager.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL,
        context.getString(R.string.push_messages_channel), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(MODERATION_CHANNEL,
        context.getString(R.string.push_moderation_channel), NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(COMMUNITY_CHANNEL,
        context.getString(R.string.push_community_channel), NotificationManager.IMPORTANCE_DEFAULT));
    }

    private String channel(String type) {
        // Checked in order: a type containing message goes to messages even if it also contains
        // review, and anything unmatched, including the default activity, goes to moderation.
        if (type.contains("message")) return MESSAGE_CHANNEL;
        if (type.contains("comment") || type.contains("review")) return COMMUNITY_CHANNEL;
        return MODERATION_CHANNEL;
    }

    private String safePath(String value) {
        return value.startsWith("/") && !value.startsWith("//") && !value.contains("\\") ? value : "/notifications";
    }

    private String trim(String value, int maxLength) {
        // Null becomes empty, and whitespace is stripped before the length check, so padding does
        // not count toward maxLength.
        String trimmed = value == null ? "" : value.trim();
        return trimmed.length() <= maxLength ? trimmed : trimmed.substring(0, maxLength);
    }
}
