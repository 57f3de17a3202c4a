/*
 * Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService (push
 * delivery needs Google's push server). A push arrives as the real one does: an intent with
 * action "com.google.android.c2dm.intent.RECEIVE" started at the service, the push in its
 * extras (see RemoteMessage); anyone on the device (a test, a tool) may send one that way.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction()) && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each push. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the registration token changes. */
    public void onNewToken(String token) {
    }
}
