package com.alsarel.tulip.Activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alsarel.tulip.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.util.AppPreferences;
import app.util.PushTracker;

/**
 * Receives the app's pushes. Each one is posted as a notification whose tap opens
 * PushClickActivity, which routes to the screen for the push "type"; while no popup is up, the
 * push is also shown at once by PushPopupActivity (a bar when the screen is on, a full-screen
 * dialog that wakes the screen when it is off).
 */
public class TulipMessagingService extends FirebaseMessagingService {
    /**
     * The creation flag lives in preferences and not per id, so a new id here would never get its
     * channel created.
     */
    static final String CHANNEL_ID = "tulip_push";
    /** The data keys the room screens read as ints. */
    static final List<String> INT_KEYS = Arrays.asList("id", "target_id", "chat_opened_type",
            "request_user_id", "super_accept_user_id");
    /** The data keys the room screens read as booleans. */
    static final List<String> BOOLEAN_KEYS = Arrays.asList("is_opened", "match_close", "request_close",
            "response_close");

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // Sent with the next check-in and login, which read the stored token.
        AppPreferences.setGcmRegistrationToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        // A notification payload fills what the data payload leaves out.
        if (remoteMessage.getNotification() != null) {
            // Notification fields fill only a title or message that the data left empty.
            if (TextUtils.isEmpty(title)) title = remoteMessage.getNotification().getTitle();
            if (TextUtils.isEmpty(message)) message = remoteMessage.getNotification().getBody();
        }
        // The title falls back to the app name and the message to an empty string, so neither is
        // ever null downstream.
        if (TextUtils.isEmpty(title)) title = getString(R.string.app_name);
        if (message == null) message = "";

        showNotification(data, title, message);
        showPopup(title, message);
    }

    private void showNotification(Map<String, String> data, String title, String message) {
        createChannel();

        Intent intent = new Intent(this, PushClickActivity.class);
        // NEW_TASK is needed because the activity is started from outside an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every data entry (type, room and so on) goes on to the routed screen; the room's numbers
        // as ints and its open and closed marks as booleans.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (INT_KEYS.contains(entry.getKey())) intent.putExtra(entry.getKey(), Integer.parseInt(entry.getValue()));
            else if (BOOLEAN_KEYS.contains(entry.getKey())) intent.putExtra(entry.getKey(), Boolean.parseBoolean(entry.getValue()));
            else intent.putExtra(entry.getKey(), entry.getValue());
        }
        // UPDATE_CURRENT lets the newest push's extras replace those of a pending intent with the
        // same request code. FLAG_IMMUTABLE exists from M on and is required on newer releases.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // One notification per push type: a newer push of the same type replaces the older one.
        String type = data.get("type");
        // hashCode may be negative, which is still a valid id. Pushes without a type all share id
        // 0.
        int notificationId = type != null ? type.hashCode() : 0;
        // The request code equals the notification id, so each type keeps its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.push_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    private void createChannel() {
        // Below O there are no channels, and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppPreferences.isNotificationChannelCreated()) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            AppPreferences.setNotificationChannelCreated(true);
        }
    }

    private void showPopup(String title, String message) {
        // Only one popup at a time; later pushes still get their notification above.
        if (PushTracker.isPopupShowing()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the screen is taken to be on.
        boolean isInteractive = powerManager == null || powerManager.isInteractive();
        // True while any of the app's activities is at least started.
        boolean isRunning = ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);

        Intent intent = new Intent(this, PushPopupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("isInteractive", isInteractive);
        intent.putExtra("isRunning", isRunning);
        startActivity(intent);
    }
}
