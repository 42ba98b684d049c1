// Stand-in for Firebase (Play services) FirebaseInstanceId: gives this install one push token,
// made once from a random UUID and then always the same. When FirebaseApp was initialized the
// token is kept in a private preferences file, so it outlives the process.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS_NAME = "firebase_instance_id_stand_in";
    private static final String TOKEN_KEY = "token";
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {}

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The sender id and scope do not change the token: one install has one token.
     */
    public synchronized String getToken(String senderId, String scope) {
        if (token != null) {
            return token;
        }
        SharedPreferences prefs = null;
        FirebaseApp app = FirebaseApp.getInstanceOrNull();
        if (app != null) {
            prefs = app.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            token = prefs.getString(TOKEN_KEY, null);
        }
        if (token == null) {
            token = UUID.randomUUID().toString();
            if (prefs != null) {
                prefs.edit().putString(TOKEN_KEY, token).apply();
            }
        }
        return token;
    }
}
