/*
 * Robolectric tests cover the effects of app start: the cookie handler, Firebase, ALERT_CHANNEL
 * with the bus horn sound, the raw sounds copied to external storage, and their media-store rows.
 * They also check how JallalinMessagingService turns data and notification messages into
 * notifications, the path a tap takes from StartActivity through DataFetcherActivity and
 * ParentsMainActivity to RouteAlertsActivity, and push-token registration. Each test gets a fresh
 * SchoolServer, and the application and NotificationManager come from TestSupport. push() cancels
 * all notifications before each delivery, so whatever is posted afterwards belongs to that one
 * message.
 */
package com.jallalin.eschool.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.common.activities.DataFetcherActivity;
import com.jallalin.eschool.common.activities.StartActivity;
import com.jallalin.eschool.common.services.FCMRegistrationService;
import com.jallalin.eschool.common.services.JallalinMessagingService;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;
import com.jallalin.eschool.parent.activities.RouteAlertsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import schoolserver.SchoolServer;

/** App start, push messages and their tap, and push-token registration. */
@RunWith(RobolectricTestRunner.class)
public class AppStartAndPushTest {

    /**
     * Started before each test and stopped after it.
     */
    private SchoolServer server;
    private final Application app = TestSupport.app();
    /**
     * Used both to read the channel and, through its shadow, to read posted notifications.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appStartInstallsCookiesFirebaseAlertChannelAndSounds() throws Exception {
        // No explicit start has run yet in this test, so these checks read what the application
        // set up when it was created.
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        assertNotNull(FirebaseApp.getInstanceOrNull());
        NotificationChannel channel = notifications.getNotificationChannel("ALERT_CHANNEL");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // The channel sound is the bus_horn raw resource, addressed by package and resource id.
        assertEquals(Uri.parse("android.resource://com.jallalin.eschool/" + R.raw.bus_horn), channel.getSound());

        File audio = new File(Environment.getExternalStorageDirectory(), "GeocrateSchool/Audio");
        String[] names = {"bus_horn", "siren", "van_horn"};
        int[] ids = {R.raw.bus_horn, R.raw.siren, R.raw.van_horn};
        for (int i = 0; i < ids.length; i++) {
            try (InputStream raw = app.getResources().openRawResource(ids[i])) {
                // Each copied file must match its raw resource byte for byte.
                assertArrayEquals(names[i], raw.readAllBytes(), Files.readAllBytes(new File(audio, names[i]).toPath()));
            }
        }

        // Each later start keeps one media-store row per sound
        MediaStoreRows media = Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
        // Two more starts against the empty provider still leave three rows, so the second start
        // adds no duplicates.
        app.onCreate();
        app.onCreate();
        assertEquals(3, media.rows.size());
    }

    /** The media store: rows in a list, matched on the one column an update's where names. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Rows as inserted, in order, and read directly by the test.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller do not reach the stored row.
            rows.add(new ContentValues(values));
            return uri;
        }

        /**
         * Only a single "column=?" clause is handled: stripping "=?" leaves the column name, and
         * args[0] is the value to match. Every matching row is updated and counted.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            int updated = 0;
            for (ContentValues row : rows) {
                if (args[0].equals(row.getAsString(where.replace("=?", "")))) {
                    row.putAll(values);
                    updated++;
                }
            }
            return updated;
        }

        /**
         * Nothing is deleted, and 0 rows are reported.
         */
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void pushMessagesPostByKindUnlessAlertsAreOff() {
        // The stored username is "parent", and this test later turns off notify_alerts in the
        // "parent" preferences to silence the service.
        app.getSharedPreferences("GeocrateSchool", 0).edit().putString("username", "parent").commit();
        JallalinMessagingService service = Robolectric.buildService(JallalinMessagingService.class).create().get();

        // A data message whose "notification" entry holds JSON with a title and a body.
        assertEquals("Trip|Bus starts late", push(service,
                data("notification", "{\"title\":\"Trip\",\"body\":\"Bus starts late\"}"), null, null));
        // An alert of type 1 uses its own title and msg.
        assertEquals("R1|Stuck in traffic", push(service, alert("{\"alert_type\":1,\"title\":\"R1\",\"msg\":\"Stuck in traffic\"}"), null, null));
        // Type 4096 with a fence name posts the asset as the title and a "reached near your stop"
        // text. Only the start and end of the text are checked.
        String near = push(service, alert("{\"alert_type\":4096,\"extra\":{\"fence_name\":\"Home\"}}"), null, null);
        assertTrue(near, near.startsWith("KA-01-F-2345|KA-01-F-2345 ") && near.endsWith(" reached near your stop 'Home'"));
        // Type 8192 gives the "left from stop" text.
        String left = push(service, alert("{\"alert_type\":8192,\"extra\":{\"fence_name\":\"Home\"}}"), null, null);
        assertTrue(left, left.startsWith("KA-01-F-2345|KA-01-F-2345 ") && left.endsWith(" left from stop 'Home'"));
        // Type 1 with no title or msg posts nothing.
        assertNull(push(service, alert("{\"alert_type\":1,\"extra\":{\"fence_name\":\"Home\"}}"), null, null));
        // A plain notification message with no data.
        assertEquals("Hello|From school", push(service, null, "Hello", "From school"));

        // With alerts off, neither a plain message nor a fence alert is posted.
        app.getSharedPreferences("parent", 0).edit().putBoolean("notify_alerts", false).commit();
        assertNull(push(service, null, "Hello", "From school"));
        assertNull(push(service, alert("{\"alert_type\":4096,\"extra\":{\"fence_name\":\"Home\"}}"), null, null));
    }

    @Test
    public void notificationTapLeadsSignedInParentToRouteAlerts() {
        TestSupport.signIn("parent", "parent123");
        JallalinMessagingService service = Robolectric.buildService(JallalinMessagingService.class).create().get();
        push(service, null, "Hello", "From school");
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The tap's pending intent may hold a stack of intents, and the last one is StartActivity.
        Intent[] tap = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(StartActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());

        // Granted up front so that StartActivity can move on to fetching data.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap[tap.length - 1]).setup().get();
        Intent fetch = TestSupport.waitForNext(start);
        assertEquals(DataFetcherActivity.class.getName(), fetch.getComponent().getClassName());
        DataFetcherActivity fetcher = Robolectric.buildActivity(DataFetcherActivity.class, fetch).setup().get();
        Intent home = TestSupport.waitForNext(fetcher);
        assertEquals(ParentsMainActivity.class.getName(), home.getComponent().getClassName());
        ParentsMainActivity main = Robolectric.buildActivity(ParentsMainActivity.class, home).setup().get();
        // The home screen opened from this tap goes straight on to RouteAlertsActivity.
        assertEquals(RouteAlertsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushTokensAreRegisteredAndTheFlagFollowsTheServer() {
        TestSupport.signIn("parent", "parent123");
        SharedPreferences prefs = app.getSharedPreferences("parent", 0);
        // A new token is sent to the server and the registered flag is set.
        Robolectric.buildService(JallalinMessagingService.class).create().get().onNewToken("new-token");
        assertTrue(server.fcmTokens().containsValue("new-token"));
        assertTrue(prefs.getBoolean("fcm_token_registered", false));

        // The flag is cleared so the registration service has work to do.
        prefs.edit().putBoolean("fcm_token_registered", false).commit();
        String token = FirebaseInstanceId.getInstance().getToken("YOUR_FCM_SENDER_ID", "FCM");
        // The service is started with start ids 1 and then 2, for two separate runs.
        Robolectric.buildService(FCMRegistrationService.class, new Intent(app, FCMRegistrationService.class))
                .create().startCommand(0, 1);
        // Registration runs asynchronously, so the test waits for the flag.
        TestSupport.waitFor(() -> prefs.getBoolean("fcm_token_registered", false));
        assertEquals(token, prefs.getString("fcm_token", null));
        assertTrue(server.fcmTokens().containsValue(token));

        // Once sessions expire, this run's registration does not succeed and the flag is cleared.
        server.expireSessions();
        Robolectric.buildService(FCMRegistrationService.class, new Intent(app, FCMRegistrationService.class))
                .create().startCommand(0, 2);
        TestSupport.waitFor(() -> !prefs.getBoolean("fcm_token_registered", true));
    }

    /** Delivers a message and returns "title|text" of what it posted to ALERT_CHANNEL, or null. */
    private String push(JallalinMessagingService service, Map<String, String> data, String title, String body) {
        // Clearing first means that a count of zero afterwards shows this message posted nothing.
        notifications.cancelAll();
        service.onMessageReceived(new RemoteMessage(data, title, body));
        if (shadowOf(notifications).size() == 0) {
            return null;
        }
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ALERT_CHANNEL", posted.getChannelId());
        // The first saved intent carries fragment 3.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntents()[0];
        assertEquals(3, tap.getIntExtra("fragment", 0));
        return posted.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Arguments are read in key/value pairs, and an odd count throws on the missing value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Wraps the alert JSON with a fixed asset and device, and that asset appears in the fence
     * alerts' title and text.
     */
    private static Map<String, String> alert(String alert) {
        return data("asset", "KA-01-F-2345", "device", "501", "alert", alert);
    }
}
