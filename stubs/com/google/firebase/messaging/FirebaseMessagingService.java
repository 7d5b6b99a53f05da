// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (vendor SDK not served here):
// a delivered push arrives as an Intent through handleIntent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Empty here; the real one passes the push to onMessageReceived.
     */
    public void handleIntent(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
