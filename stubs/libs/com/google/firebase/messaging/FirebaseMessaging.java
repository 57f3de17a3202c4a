/*
 * Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessaging (push
 * delivery needs Google's push server and Play services). It hands out a registration token made
 * for the current installation id (a new one after FirebaseInstallations.delete) and keeps the
 * subscribed topics in memory; nothing is sent anywhere.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessagingStandIn";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private String token;
    private String tokenInstallationId;
    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        String installationId = FirebaseInstallations.getInstance().getId().getResult();
        if (token == null || !installationId.equals(tokenInstallationId)) {
            if (token != null) {
                // the old installation's subscriptions went with it
                topics.clear();
            }
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = installationId + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokenInstallationId = installationId;
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        checkTopic(topic);
        topics.add(topic);
        Log.d(TAG, "subscribed to " + topic + ", topics " + topics);
        // Done at once here; the real task waits for the server.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        checkTopic(topic);
        topics.remove(topic);
        Log.d(TAG, "unsubscribed from " + topic + ", topics " + topics);
        return Tasks.forResult(null);
    }

    /** Topic names are letters, digits and -_.~% as Firebase allows. */
    private static void checkTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
    }
}
