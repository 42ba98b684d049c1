/*
 * Turns incoming FCM messages into notifications and reports new FCM tokens to the server. Both
 * paths first call initPrefs, which loads the logged-in user's preference file into shared fields.
 * Data payloads are parsed into bus alerts or plain notifications. A separate notification payload
 * is also shown. Each notification opens StartActivity with fragment 3.
 */
package com.jallalin.eschool.common.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.jallalin.eschool.R;
import com.jallalin.eschool.common.activities.StartActivity;
import com.jallalin.eschool.data.SchoolApi;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A 'FirebaseMessagingService' which handles incoming FCM messages and new tokens.
 */

public class JallalinMessagingService extends FirebaseMessagingService {

    SharedPreferences prefs;
    Context context;

    /**
     * The notification id is the hash of the device and alertType written as decimal and joined.
     * For example, device 12 and type 4096 give "124096".hashCode(). A later alert with the same
     * pair therefore replaces the earlier notification instead of adding a new one.
     */
    private void showNotification(final long device, final int alertType,
                                  final String title, final String message) {

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        int color;
        // Context.getColor exists only from Marshmallow, so older versions read the color through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            color = context.getColor(R.color.colorPrimary);
        else color = context.getResources().getColor(R.color.colorPrimary);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "ALERT_CHANNEL");

        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(icon);
        builder.setColor(color);
        builder.setContentTitle(title);
        builder.setContentText(message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        // Below Oreo, vibration, lights and sound are set on each notification; from Oreo on,
        // these come from the "ALERT_CHANNEL" channel. The sound is a raw resource id taken from
        // the user's "notification_sound" setting, with bus_horn as the default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(new long[] { 500, 200, 500 });
            builder.setLights(Color.RED, 800, 5000);
            builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" +
                    prefs.getInt("notification_sound", R.raw.bus_horn)));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // StartActivity reads this extra into startFragment and passes it on after the login
        // check.
        Intent intent = new Intent(this, StartActivity.class);
        // Fragment for StartActivity to open
        intent.putExtra("fragment", 3);
        // Adding StartActivity's declared parent stack gives the opened activity a back stack.
        // Request code 0 together with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the latest ones.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StartActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // 'device' + 'alertType' will serve as the id of the notification
        notificationManager.notify((String.valueOf(device) + String.valueOf(alertType)).hashCode(), builder.build());
    }

    /**
     * Must run before prefs or context is used. The per-user file is named by the "username"
     * stored in the app-wide file.
     */
    private void initPrefs() {
        context = getApplicationContext();
        SharedPreferences appPrefs = getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
        prefs = getSharedPreferences(appPrefs.getString("username", ""), Context.MODE_PRIVATE);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handles both alerts sent by the server and plain notifications.
        initPrefs();

        // All the notify settings will be saved users wise, and this user will be the one
        // which was active and logged in when the message is received.
        if (!prefs.getBoolean("notify_alerts", true)) return;
        // A "notification" key holds a JSON string with a title and body. Any other data payload
        // must contain "asset" and "alert" strings. The title falls back to the asset name, and a
        // non-empty "msg" is shown as it is.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            try {
                JSONObject data = new JSONObject(remoteMessage.getData());
                if (data.has("notification")) {
                    JSONObject notification = new JSONObject((String) data.get("notification"));
                    showNotification(987654354566778634L, 0,
                            notification.getString("title"), notification.getString("body"));
                    return;
                } else {
                    // getString throws JSONException when the key is absent, which skips to the
                    // catch and then to the notification-payload check below.
                    String asset = data.getString("asset");
                    JSONObject alert = new JSONObject(data.getString("alert"));
                    int alertType = alert.getInt("alert_type");
                    String title = alert.optString("title", asset);
                    String message = alert.optString("msg");

                    if (!message.equals("")) {
                        // optLong falls back to the fixed id when "device" is missing, so such
                        // alerts share one notification slot per alertType.
                        showNotification(data.optLong("device", 987654354566778634L), alertType, title, message);
                        return;
                    }
                    else switch (alertType) {
                        case 4096: // Proximity alert
                            // Unlike the branch above, this one requires "device" and throws if it
                            // is missing.
                            showNotification(data.getLong("device"), alertType, title,
                                    asset + " " + " reached near your stop '"
                                    + alert.getJSONObject("extra").getString("fence_name") + "'");
                            break;
                        case 8192: // Fence exit alert
                            showNotification(data.getLong("device"), alertType, title,
                                    asset + " " + " left from stop '"
                                    + alert.getJSONObject("extra").getString("fence_name") + "'");
                            break;
                        default:
                            return;
                    }
                }
            } catch (JSONException e) { e.printStackTrace(); }
        }
        // Reached when the data is empty, when parsing failed, or after a 4096 or 8192 alert
        // breaks out of the switch.
        if (remoteMessage.getNotification() != null) {
            showNotification(987654354566778634L, 0,
                    remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) { registerToken(token); }

    /**
     * Calls initPrefs lazily because onNewToken can arrive before any message has set prefs. Only
     * the token is stored here, and the registered flag mirrors the server's reply.
     */
    void registerToken(String token) {
        try {
            if (prefs == null) initPrefs();
            prefs.edit().putString("fcm_token", token).apply();
            if (SchoolApi.registerFcmToken(context, token).equals("SUCCESS"))
                prefs.edit().putBoolean("fcm_token_registered", true).apply();
            else prefs.edit().putBoolean("fcm_token_registered", false).apply();
        } catch (Exception e) {
            // The server may not have the new token, so it is registered again later.
            prefs.edit().putBoolean("fcm_token_registered", false).apply();
            e.printStackTrace();
        }
    }
}
