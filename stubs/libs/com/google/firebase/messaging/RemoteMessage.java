/*
 * Stand-in for Firebase Messaging's com.google.firebase.messaging.RemoteMessage (see
 * FirebaseMessagingService): a push as the extras of the delivering intent. Keys
 * "gcm.notification.title" and "gcm.notification.body" make the notification part; the other
 * string extras, apart from the push system's own ("google.*", "gcm.*", "from",
 * "collapse_key"), are the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        String title = null;
        String body = null;
        boolean hasNotification = false;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!(value instanceof String)) {
                continue;
            }
            if (key.equals("gcm.notification.title")) {
                title = (String) value;
                hasNotification = true;
            } else if (key.equals("gcm.notification.body")) {
                body = (String) value;
                hasNotification = true;
            } else if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from")
                    && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        notification = hasNotification ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /** Null for a data-only push. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Only the title and body are kept. ML Kit's real notification also carries fields such as
     * icon, sound and click action.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
