/*
 * Fetches the device's FCM token and stores it, together with the sender id, in a preferences file
 * named after the stored username. It then reports the token to the server through
 * SchoolApi.registerFcmToken. The "fcm_token_registered" flag records whether the server accepted
 * the token. Every failure, including a null token, sets that flag to false.
 */
package com.jallalin.eschool.common.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jallalin.eschool.data.SchoolApi;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * An extension of 'IntentService' which gets the device's FCM token in 'onHandleIntent()'
 * and send it to the server
 */

public class FCMRegistrationService extends IntentService {

    public FCMRegistrationService() {
        super("FCMRegistrationService");
    }

    Context context;
    SharedPreferences prefs;

    @Override
    protected void onHandleIntent(Intent intent) {
        context = getApplicationContext();
        // The inner read gets the username from the app-wide file, and that name selects the
        // per-user file.
        prefs = context.getSharedPreferences(
                context.getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);
        try {
            String token = FirebaseInstanceId.getInstance()
                    .getToken("YOUR_FCM_SENDER_ID", "FCM");
            // Throwing on a null token sends it through the same catch, which marks the token as
            // unregistered.
            if (token != null) saveToken(token);
            else throw new Exception("FCM token returned null, will have to try again");
        } catch (Exception e) {
            prefs.edit().putBoolean("fcm_token_registered", false).apply();
            e.printStackTrace();
        }
    }

    private void saveToken(String token) {
        try {
            prefs.edit().putString("fcm_sender_id", "YOUR_FCM_SENDER_ID").apply();
            prefs.edit().putString("fcm_token", token).apply();

            // Only the exact reply "SUCCESS" marks the token as registered; any other string sets
            // the flag to false.
            if (SchoolApi.registerFcmToken(context, token).equals("SUCCESS"))
                prefs.edit().putBoolean("fcm_token_registered", true).apply();
            else prefs.edit().putBoolean("fcm_token_registered", false).apply();

        } catch (Exception e) {
            // The server may not have the new token, so a later run registers it again.
            prefs.edit().putBoolean("fcm_token_registered", false).apply();
            e.printStackTrace();
        }
    }
}
