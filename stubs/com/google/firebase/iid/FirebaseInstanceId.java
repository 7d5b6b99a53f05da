// Stand-in for Firebase's FirebaseInstanceId (vendor SDK not served here): the device's push token
// is made here once per process, as the real service would hand one out.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; the real one can return null.
     */
    public synchronized String getToken() {
        if (token == null) token = "fcm-" + UUID.randomUUID();
        return token;
    }
}
