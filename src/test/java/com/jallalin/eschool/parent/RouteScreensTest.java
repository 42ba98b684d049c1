/*
 * Robolectric tests that follow a signed-in parent from the home screen into the route, alerts and
 * alert-settings screens, against a local school server. The static helpers do the steps: home()
 * signs in, builds the home and picks a child with pick(); open() clicks a button or menu item,
 * checks which screen it started and returns that screen unbuilt. laidOut(), longPress(),
 * assertChecked() and choose() read lists and drive the stop choosers. Expected rows are rebuilt
 * from the server's own alerts, boardings and paths, so the tests check how the app merges,
 * filters and formats data rather than fixed text.
 */
package com.jallalin.eschool.parent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;
import com.jallalin.eschool.parent.activities.RouteAlertsActivity;
import com.jallalin.eschool.parent.activities.RouteInfoActivity;
import com.jallalin.eschool.parent.activities.SetAlertsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import schoolserver.SchoolServer;

/** The parent's route, alerts and alert-settings screens, from ParentsMainActivity on. */
@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest {

    /**
     * Started before each test and stopped after it; it is also the object whose lock the settings
     * test holds.
     */
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs the parent in, opens the home screen and picks a child (0 Asha, 1 Ravi) in its chooser. */
    static ParentsMainActivity home(int child) {
        Intent intent = TestSupport.signIn("parent", "parent123");
        // Unlike the other test class, this does not wait for the home's lists; pick() only needs
        // the chooser.
        ParentsMainActivity home = Robolectric.buildActivity(ParentsMainActivity.class, intent).setup().get();
        pick(home, child);
        return home;
    }

    static void pick(ParentsMainActivity home, int child) {
        home.findViewById(R.id.parent_student_name).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, child, child);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity a click on the button (or menu item) of the given screen starts. */
    static <T extends Activity> ActivityController<T> open(Activity from, int id, Class<T> type) {
        // An id that is not a view on the screen is treated as a menu item, so one helper serves
        // both buttons and the action-bar menu.
        if (from.findViewById(id) != null) {
            from.findViewById(id).performClick();
        } else {
            from.onOptionsItemSelected(new RoboMenuItem(id));
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The controller is returned before create, so callers choose setup() or create(), or take
        // getIntent() to build the same screen again.
        return Robolectric.buildActivity(type, next);
    }

    static GoogleMap map(Activity activity, int id) {
        return ((MapView) activity.findViewById(id)).getMap();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        // This reads the message view of the newest dialog's window and throws when no dialog has
        // been shown yet.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // The adapter arrives after a network load, so laying out earlier would find no rows. At
        // 5000 pixels tall, all eleven alert rows fit.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    @Test
    public void routeScreenDrawsTheChosenChildsRoute() {
        // Before any child is chosen there is no route to show.
        Intent signedIn = TestSupport.signIn("parent", "parent123");
        // Built with no intent before any child is chosen, the route screen has no route and shows
        // an error dialog.
        Robolectric.buildActivity(RouteInfoActivity.class).setup();
        assertEquals("No route selected", dialogText());

        ParentsMainActivity home = Robolectric.buildActivity(ParentsMainActivity.class, signedIn).setup().get();
        // Picking position 1 selects the second child, whose route is 3; route 3 is where the "R3"
        // title and server.path(3) come from.
        pick(home, 1);
        RouteInfoActivity route = open(home, R.id.parent_route, RouteInfoActivity.class).setup().get();
        TestSupport.waitFor(() -> text(route.getWindow().getDecorView(), R.id.route_info_stops).length() > 0);
        assertEquals("\u25C9 Cubbon Park Gate \u21D2 Richmond Town \u21D2 Langford Road \u21D2 Green Valley School Gate\u25FC ",
                text(route.getWindow().getDecorView(), R.id.route_info_stops));
        assertEquals("R3", route.getSupportActionBar().getTitle());
        GoogleMap map = map(route, R.id.route_info_map);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Marker titles, in the order the markers were added, must follow the route's stop order.
        assertEquals(Arrays.asList("Cubbon Park Gate", "Richmond Town", "Langford Road", "Green Valley School Gate"), titles);
        assertEquals(new LatLng(12.979, 77.602), map.getMarkers().get(0).getPosition());
        List<LatLng> path = new ArrayList<>();
        for (double[] point : server.path(3)) {
            path.add(new LatLng(point[0], point[1]));
        }
        // The polyline must hold exactly the server's path points for route 3, in order.
        assertEquals(path, map.getPolylines().get(0).getPoints());

        TextView head = route.findViewById(R.id.route_info_bs_head_text);
        head.performClick();
        assertEquals("Click to hide route stops", head.getText().toString());
        // Advancing the looper a second lets the first toggle's posted work finish before the
        // second tap reverses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        head.performClick();
        assertEquals("Click to see route stops", head.getText().toString());
    }

    @Test
    public void alertsMergeNewestFirstAndSettingsSaveOnlyChanges() throws Exception {
        ParentsMainActivity home = home(0);
        RouteAlertsActivity alerts = open(home, R.id.parent_alerts, RouteAlertsActivity.class).setup().get();
        RecyclerView list = laidOut(alerts, R.id.route_alerts_list);

        // Route 1's reached/left alerts of the last 7 days and Asha's boardings, newest first.
        List<Object[]> expected = new ArrayList<>();
        // Route 1 is the first child's route, as the "R1" on every row below confirms.
        JSONArray routeAlerts = server.alerts(1);
        for (int i = 0; i < routeAlerts.length(); i++) {
            JSONObject a = routeAlerts.getJSONObject(i);
            // Only alert types of 4096 and above, from the last 7 days, are kept. Timestamps are
            // in seconds, so the cutoff is now in seconds minus 604800. For example, at 1,000,000
            // s the cutoff is 395,200 s.
            if (a.getInt("alert_type") >= 4096 && a.getLong("timestamp") > System.currentTimeMillis() / 1000 - 7 * 86400) {
                // Type exactly 4096 reads as reached; every higher type reads as left. Both name
                // the fence from the alert's extra.
                expected.add(new Object[]{a.getLong("timestamp"), (a.getInt("alert_type") == 4096 ? "Reached near stop '"
                        : "Left from stop '") + a.getJSONObject("extra").getString("fence_name") + "'"});
            }
        }
        assertEquals(4, expected.size());
        JSONArray boardings = server.boardings(1001);
        for (int i = 0; i < boardings.length(); i++) {
            JSONObject b = boardings.getJSONObject(i);
            // Subtype 1 is a boarding and anything else a deboarding. The type decides between
            // pickup and drop.
            expected.add(new Object[]{b.getLong("timestamp"), (b.getInt("subtype") == 1 ? "Boarded from " : "Deboarded at ")
                    + b.getString("stop") + " while " + (b.getLong("type") == SchoolServer.PICKUP ? "pickup" : "drop")});
        }
        // y is compared with x so that the larger timestamp comes first, giving newest first.
        expected.sort((x, y) -> Long.compare((Long) y[0], (Long) x[0]));
        // Four route alerts plus the child's boardings make eleven rows, and each row must match
        // its expected entry in the merged order.
        assertEquals(11, list.getChildCount());
        for (int i = 0; i < expected.size(); i++) {
            View item = list.getChildAt(i);
            assertEquals(expected.get(i)[1], text(item, R.id.message_list_message));
            // Alert and boarding timestamps are in seconds, so they are scaled to milliseconds
            // before formatTime.
            assertEquals(SchoolApi.formatTime((Long) expected.get(i)[0] * 1000), text(item, R.id.message_list_date_time));
            assertEquals("R1", text(item, R.id.message_list_route_number));
        }

        // Settings: saving before the load has finished says so (the stand-in's lock holds the load back).
        Intent settingsIntent = open(alerts, R.id.action_alerts_set, SetAlertsActivity.class).getIntent();
        // Only create() runs inside the block, and the block is left only after the dialog
        // appears, so Save is pressed while the settings load is still pending.
        synchronized (server) {
            SetAlertsActivity early = Robolectric.buildActivity(SetAlertsActivity.class, settingsIntent).create().get();
            early.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_alert_settings));
            TestSupport.waitFor(() -> "No data to process".equals(dialogText()));
        }

        // A fresh settings screen, built from the same intent, loads normally once the lock is
        // released.
        SetAlertsActivity settings = Robolectric.buildActivity(SetAlertsActivity.class, settingsIntent).setup().get();
        RecyclerView routes = laidOut(settings, R.id.route_list);
        assertEquals("R1", text(routes.getChildAt(0), R.id.list_route_number));
        assertEquals("R3", text(routes.getChildAt(1), R.id.list_route_number));
        // Route 1's chooser starts with only its first stop checked. Toggling position 1 adds that
        // stop.
        AlertDialog chooser = longPress(routes, 0);
        assertChecked(chooser, true, false, false, false);
        assertEquals("Defence Colony Gate", chooser.getListView().getItemAtPosition(1));
        choose(chooser, 1);
        // Route 3 also starts with only its first stop checked. Toggling position 0 removes it,
        // leaving route 3 with no choices.
        chooser = longPress(routes, 1);
        assertChecked(chooser, true, false, false, false);
        assertEquals("Cubbon Park Gate", chooser.getListView().getItemAtPosition(0));
        choose(chooser, 0);

        // Meanwhile the parent's other phone swaps stop 11 for 13 on route 1; Save sends only this screen's changes.
        SchoolApi.saveAlertSettings(settings, new JSONArray("[{route:1,add:[13],del:[11]}]"));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_alert_settings));
        TestSupport.waitFor(() -> dialogText().equals("Alerts saved successfully"));
        // Route 1 ends with 12, added here, and 13, added by the other phone; 11 stays removed and
        // route 3 has nothing. So Save sent only this screen's toggles, not its whole list.
        assertEquals(new HashSet<>(Arrays.asList("1:12", "1:13")), server.alertChoices("parent"));

        SetAlertsActivity reloaded = Robolectric.buildActivity(SetAlertsActivity.class, settingsIntent).setup().get();
        // After a reload, route 1's chooser shows positions 1 and 2 checked, matching stops 12 and
        // 13 on the server.
        assertChecked(longPress(laidOut(reloaded, R.id.route_list), 0), false, true, true, false);

        // With the session gone neither list loads.
        server.expireSessions();
        // After expireSessions, the alerts screen opened again from the same home cannot load and
        // shows the error dialog.
        open(home, R.id.parent_alerts, RouteAlertsActivity.class).setup();
        TestSupport.waitFor(() -> "Error while getting data".equals(dialogText()));
    }

    private static AlertDialog longPress(RecyclerView list, int position) {
        View item = list.getChildAt(position);
        // The touch lands ten pixels inside the row's top-left corner, so it hits that row.
        float x = item.getLeft() + 10, y = item.getTop() + 10;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 600 ms passes the long-press timeout before the finger lifts, so the release
        // does not count as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView stops = dialog.getListView();
        // The chooser's list is laid out like the other lists before its items are read.
        stops.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        stops.layout(0, 0, 1080, 2000);
        return dialog;
    }

    private static void assertChecked(AlertDialog chooser, boolean... expected) {
        // The array takes the chooser's own item count, so assertArrayEquals also fails when the
        // number of stops differs from the number of values passed.
        boolean[] checked = new boolean[chooser.getListView().getCount()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = chooser.getListView().isItemChecked(i);
        }
        assertArrayEquals(expected, checked);
    }

    private static void choose(AlertDialog chooser, int toggle) {
        // The item click toggles a single stop. The positive button then applies the choice, and
        // idling runs the handlers it posts.
        chooser.getListView().performItemClick(null, toggle, toggle);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
