/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Android Service whose
 * onMessageReceived the host calls with each message that reaches this installation.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
