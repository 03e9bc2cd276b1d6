/*
 * Stand-in for the Firebase Cloud Messaging client (not served here): a Service whose
 * onMessageReceived the push transport calls with each message delivered to this install.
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
