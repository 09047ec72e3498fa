/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, whose tokens come only through Google
 * Play services and Google's servers, which these machines lack. It hands out a push token of its
 * own: each deleteToken drops the current one, and the next getToken issues a new unique one.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        // Completes at once; Firebase's may complete later.
        return Tasks.forResult(token);
    }
}
