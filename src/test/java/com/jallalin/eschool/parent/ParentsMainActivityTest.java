/*
 * Robolectric tests of the parent home screen, run against a local school server that is started
 * before each test and stopped after it. Each test builds ParentsMainActivity from the signed-in
 * intent that TestSupport returns and waits in home() for the lists to load. It lays a list out
 * with list() before reading rows with text() or touching them with touch(). Screens that the home
 * starts are taken with started() and, where a test goes on, built as activities of their own.
 * confirm() presses the positive button of the newest dialog, and the server is then queried for
 * what the app sent.
 */
package com.jallalin.eschool.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.common.services.FCMRegistrationService;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.jallalin.eschool.parent.activities.AddEditStopActivity;
import com.jallalin.eschool.parent.activities.AttendanceActivity;
import com.jallalin.eschool.parent.activities.ContactsActivity;
import com.jallalin.eschool.parent.activities.LocationActivity;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;
import com.jallalin.eschool.parent.activities.RouteAlertsActivity;
import com.jallalin.eschool.parent.activities.RouteInfoActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import schoolserver.SchoolServer;

/** The parents' home screen as a signed-in parent: student, buttons, stops, messages, logout. */
@RunWith(RobolectricTestRunner.class)
public class ParentsMainActivityTest {

    /**
     * Started before each test and stopped after it; tests read from it the data the screens
     * should show and the requests, stops and sessions the app left behind.
     */
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Stopping in @After ends the server even when a test's assertion fails part way.
        server.stop();
    }

    /** The home screen from the intent DataFetcherActivity sent, once its lists have loaded. */
    private static ParentsMainActivity home(ActivityController<ParentsMainActivity> controller) {
        // setup() drives create, start and resume, but the lists fill from the network later. A
        // non-null messages adapter is the point this helper treats as loaded, so callers read
        // rows only after it. Each poll also lays that list out again.
        ParentsMainActivity home = controller.setup().get();
        TestSupport.waitFor(() -> list(home, R.id.parent_messages_list).getAdapter() != null);
        return home;
    }

    /** The list laid out, so its rows exist. */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Robolectric does not lay views out on its own, so a RecyclerView has no child rows until
        // it is measured and laid out. The fixed 1080 by 1920 size leaves room for the few rows
        // these tests read, so row index and adapter position match.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(RecyclerView list, int row, int id) {
        // getChildAt counts laid-out children, so a row beyond those on screen returns null and
        // this call throws.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** A finger on a row of the list: a tap, or held down for a long press. */
    private static void touch(RecyclerView list, int row, boolean longPress) {
        View child = list.getChildAt(row);
        // Ten pixels in from the row's left edge and halfway down it, so the touch lands inside
        // that row and not on its neighbour.
        float x = child.getLeft() + 10, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the main looper 600 ms with the finger still down lets the long-press
            // timeout fire. No ACTION_UP is sent, so nothing is also reported as a tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        } else {
            // An ACTION_UP 50 ms after the down, at the same point, completes a tap.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk the started
        // screens in order and give null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeShowsStudentStopsAndMessagesAndSwitchesChild() throws Exception {
        ParentsMainActivity home = home(Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123")));
        SchoolCache cache = SchoolCache.getInstance(home);
        TextView name = home.findViewById(R.id.parent_student_name);
        // Before any choice, the first child of the signed-in parent is the current one.
        assertEquals(1001, cache.currentStudent);
        assertEquals("Asha Kumar", name.getText().toString());
        // Never registered for push on this device, so registration starts.
        assertEquals(FCMRegistrationService.class.getName(),
                shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());

        RecyclerView stops = list(home, R.id.parent_stops_list);
        // Two stops, in the order the server lists them; the stops list is read after messages
        // loaded, on the same layout pass.
        assertEquals(2, stops.getAdapter().getItemCount());
        assertEquals("Home", text(stops, 0, R.id.list_stop_name));
        assertEquals("Grandparents' House", text(stops, 1, R.id.list_stop_name));

        RecyclerView messages = list(home, R.id.parent_messages_list);
        // The expected rows come from the server's own message list. Row i must show message i's
        // title, its timestamp through SchoolApi.formatTime and its text, so both order and
        // formatting are checked.
        JSONArray expected = server.messages();
        assertEquals(3, messages.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            JSONObject message = expected.getJSONObject(i);
            assertEquals(message.getString("title"), text(messages, i, R.id.message_list_route_number));
            assertEquals(SchoolApi.formatTime(message.getLong("timestamp")), text(messages, i, R.id.message_list_date_time));
            assertEquals(message.getString("message"), text(messages, i, R.id.message_list_message));
        }
        assertEquals("Transport", text(messages, 0, R.id.message_list_route_number));

        // Tapping the student's name opens a chooser, and clicking position 1 in its list picks
        // the second child. Idling lets the choice reach the cache and the screen.
        name.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1002, cache.currentStudent);
        // The choice is also written to the "parent" preferences under current_student, so it
        // outlasts the cache.
        assertEquals(1002, home.getSharedPreferences("parent", 0).getInt("current_student", 0));
        assertEquals("Ravi Kumar", name.getText().toString());
    }

    @Test
    public void buttonsOpenTheirScreensAndNotificationOpensAlerts() {
        Intent signedIn = TestSupport.signIn("parent", "parent123");
        // Marking the token registered, with a synchronous commit before the activity is built, is
        // what keeps the registration service from starting (checked below).
        TestSupport.app().getSharedPreferences("parent", 0).edit().putBoolean("fcm_token_registered", true).commit();
        ParentsMainActivity home = home(Robolectric.buildActivity(ParentsMainActivity.class, signedIn));
        // Without a "fragment" extra, the home starts no other screen on launch.
        assertNull(started(home));
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        int[] buttons = {R.id.parent_bus_location, R.id.parent_route, R.id.parent_alerts,
                R.id.parent_attendance, R.id.parent_contacts, R.id.parent_add_stop};
        Class<?>[] screens = {LocationActivity.class, RouteInfoActivity.class, RouteAlertsActivity.class,
                AttendanceActivity.class, ContactsActivity.class, AddEditStopActivity.class};
        // Each intent is taken right after its click, so started() returns that button's intent.
        // Every screen is opened without extras, so each reads its data from the cache.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = started(home);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertNull(next.getExtras());
        }

        // What a notification sends through StartActivity and DataFetcherActivity.
        ParentsMainActivity fromNotification = Robolectric.buildActivity(ParentsMainActivity.class,
                new Intent(signedIn).putExtra("fragment", 3)).setup().get();
        // A "fragment" value of 3 opens the alerts screen during setup, with no click.
        assertEquals(RouteAlertsActivity.class.getName(), started(fromNotification).getComponent().getClassName());
    }

    @Test
    public void contactsShowTheSchoolContact() {
        ParentsMainActivity home = home(Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123")));
        home.findViewById(R.id.parent_contacts).performClick();
        // The intent from the Contacts button builds the contacts screen, whose three fields must
        // show the server's school contact.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, started(home)).setup().get();
        assertEquals("Mrs. Lata Rao", ((TextView) contacts.findViewById(R.id.contact_person)).getText().toString());
        assertEquals("+91 80 4123 4567", ((TextView) contacts.findViewById(R.id.contact_phone)).getText().toString());
        assertEquals("transport@greenvalley.example", ((TextView) contacts.findViewById(R.id.contact_email)).getText().toString());
    }

    @Test
    public void logoutAfterConfirmDeletesTokenAndOpensLogin() {
        ParentsMainActivity home = home(Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123")));
        // The menu item is fed to onOptionsItemSelected directly, since no options menu is
        // inflated here. The logout only runs after the confirm dialog is accepted.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_parent_logout));
        confirm();
        // Logout goes over the network first, so the login intent is waited for instead of read at
        // once.
        Intent next = TestSupport.waitForNext(home);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        String log = String.join("\n", server.requestLog());
        // Both conditions must hold. If the delete request is missing, indexOf gives -1 and the
        // first test fails. If the logout request is missing, its -1 makes the second comparison
        // fail. So the token is removed before the session ends.
        assertTrue(log, log.indexOf("GET /json/fcm/delete/") >= 0
                && log.indexOf("GET /json/fcm/delete/") < log.indexOf("GET /json/logout/"));
        // The logout request must also have ended the parent's session on the server.
        assertTrue(server.sessionUsers().isEmpty());
    }

    /** The new stop's screen from Add stop, with a tap on the map, then listed on return. */
    @Test
    public void newStopPlacedOnMapNamedSavedAndListed() throws Exception {
        // The controller is kept so that the home can be paused and resumed after the new stop is
        // saved.
        ActivityController<ParentsMainActivity> homeController = Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123"));
        ParentsMainActivity home = home(homeController);
        home.findViewById(R.id.parent_add_stop).performClick();
        AddEditStopActivity add = Robolectric.buildActivity(AddEditStopActivity.class, started(home)).setup().get();
        // Idling runs the posted map setup before the map and its listeners are used.
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ((MapView) add.findViewById(R.id.stops_map)).getMap();
        TextView name = add.findViewById(R.id.stop_name), radius = add.findViewById(R.id.stop_radius);
        View save = add.findViewById(R.id.save_stop_button);

        // With the name empty, Save only flags the name field.
        save.performClick();
        assertEquals("Please enter a name", name.getError().toString());
        name.setText("Music Class");
        radius.setText("30");
        save.performClick();
        // 30 is under the 50 minimum, so Save puts an error on the radius.
        assertEquals("Should not be less than 50.0", radius.getError().toString());
        // No number: the keyboard's Done keeps the radius, and Save asks for one again
        radius.setText(".");
        radius.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The old error is cleared so that the assertion below sees an error that this Save set
        // again.
        radius.setError(null);
        save.performClick();
        assertEquals("Should not be less than 50.0", radius.getError().toString());
        // A name and a radius, but no place yet
        radius.setText("75");
        save.performClick();
        assertEquals("Tap the map to place the stop", ShadowToast.getTextOfLatestToast());

        // A second tap moves the one marker instead of adding another, and the circle's centre
        // follows it, so only the last tap's place counts.
        map.performClick(new LatLng(12.97, 77.63));
        map.performClick(new LatLng(12.971, 77.632));
        assertEquals(1, map.getMarkers().size());
        assertEquals(12.971, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(77.632, map.getCircles().get(0).getCenter().longitude, 1e-9);
        radius.setText("75");
        save.performClick();
        // Two stops to start with plus the new one make 3, and the new stop is appended at index
        // 2.
        TestSupport.waitFor(() -> server.parentStops("parent").length() == 3);
        JSONObject saved = server.parentStops("parent").getJSONObject(2);
        assertEquals("Music Class", saved.getString("name"));
        assertEquals(12.971, saved.getDouble("lat"), 1e-9);
        assertEquals(77.632, saved.getDouble("lng"), 1e-9);
        assertEquals(75, saved.getDouble("radius"), 1e-9);
        // The save ends in a result AlertDialog. Confirming it closes the stop screen.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        assertTrue(add.isFinishing());

        // Pausing and resuming the home reloads its stops, which is how the new stop reaches the
        // list.
        homeController.pause().resume();
        TestSupport.waitFor(() -> list(home, R.id.parent_stops_list).getAdapter().getItemCount() == 3);
        assertEquals("Music Class", text(list(home, R.id.parent_stops_list), 2, R.id.list_stop_name));
    }

    @Test
    public void stopTappedOpensForEditingMovedRenamedAndSaved() throws Exception {
        ParentsMainActivity home = home(Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123")));
        // A tap on row 1 opens that stop for editing, with its id, name, place and radius passed
        // as extras.
        touch(list(home, R.id.parent_stops_list), 1, false);
        Intent edit = started(home);
        assertEquals(AddEditStopActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("id", 0));
        assertEquals("Grandparents' House", edit.getStringExtra("name"));
        assertEquals(12.9794, edit.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(77.6027, edit.getDoubleExtra("lng", 0), 1e-9);
        assertEquals(150, edit.getDoubleExtra("radius", 0), 1e-9);

        AddEditStopActivity editor = Robolectric.buildActivity(AddEditStopActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = editor.findViewById(R.id.stop_name);
        assertEquals("Grandparents' House", name.getText().toString());
        // The radius is shown as the double from the extras, so 150 appears as "150.0".
        assertEquals("150.0", ((TextView) editor.findViewById(R.id.stop_radius)).getText().toString());
        GoogleMap map = ((MapView) editor.findViewById(R.id.stops_map)).getMap();
        Marker marker = map.getMarkers().get(0);
        assertEquals(12.9794, marker.getPosition().latitude, 1e-9);
        assertEquals(150, map.getCircles().get(0).getRadius(), 1e-9);

        // The marker dragged to a new place, as the map reports a drag.
        marker.setPosition(new LatLng(12.98, 77.605));
        // Setting a marker's position does not notify anyone, so the drag listener is called by
        // hand, as the map would call it. The circle's centre must move with the marker.
        map.getOnMarkerDragListener().onMarkerDrag(marker);
        assertEquals(77.605, map.getCircles().get(0).getCenter().longitude, 1e-9);
        name.setText("Grandma's");
        editor.findViewById(R.id.save_stop_button).performClick();
        TestSupport.waitFor(() -> server.parentStops("parent").toString().contains("Grandma's"));
        // The edited stop stays at index 1 with id 2, and the count stays at 2, so the save
        // updated the stop instead of adding one.
        JSONObject saved = server.parentStops("parent").getJSONObject(1);
        assertEquals(2, saved.getInt("id"));
        assertEquals(12.98, saved.getDouble("lat"), 1e-9);
        assertEquals(77.605, saved.getDouble("lng"), 1e-9);
        assertEquals(150, saved.getDouble("radius"), 1e-9);
        assertEquals(2, server.parentStops("parent").length());

        // With the server out of reach the save ends in an error, not in a progress dialog that stays
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The app's server_url preference is pointed at an address where the connection fails, so
        // the next save cannot reach the server.
        TestSupport.app().getSharedPreferences("GeocrateSchool", 0).edit().putString("server_url", "http://127.0.0.1:1").commit();
        editor.findViewById(R.id.save_stop_button).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        // The wait ends when another dialog replaces the progress dialog. That dialog must carry
        // the error text, and the progress dialog must be gone.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != saving);
        assertEquals("Unknown Error", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(saving.isShowing());
    }

    @Test
    public void stopLongPressedIsDeletedAfterConfirm() throws Exception {
        ParentsMainActivity home = home(Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123")));
        // A long press on row 0 asks for confirmation; confirming deletes that stop.
        touch(list(home, R.id.parent_stops_list), 0, true);
        confirm();
        TestSupport.waitFor(() -> list(home, R.id.parent_stops_list).getAdapter().getItemCount() == 1);
        assertEquals("Grandparents' House", text(list(home, R.id.parent_stops_list), 0, R.id.list_stop_name));
        JSONArray left = server.parentStops("parent");
        assertEquals(1, left.length());
        // Only the other stop, id 2, is left on the server, and the list shows it as its single
        // row.
        assertEquals(2, left.getJSONObject(0).getInt("id"));
    }
}
