/*
 * Robolectric tests drive the attendant's MainActivity and MarkAttendanceActivity against a
 * SchoolServer that is started fresh for each test, with the JVM time zone set to Asia/Kolkata in
 * setUp and put back in tearDown. Each test signs in through TestSupport, picks a route, a stop
 * and Board or Deboard from list dialogs, and reads the extras that the mark button passes on.
 * Marking tests build MarkAttendanceActivity from that intent, press rows with real MotionEvents,
 * hand it NFC tags through its controller, save, and then check row colours and the server's
 * attendance flags. Clicks post work to the paused main looper, so the helpers idle it before
 * reading dialogs or rows.
 */
package com.jallalin.eschool.attendant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.attendant.activities.MainActivity;
import com.jallalin.eschool.attendant.activities.MarkAttendanceActivity;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.touch.RecyclerItemClickListener;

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
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import schoolserver.SchoolServer;

/** The attendant's jobs: route, stop and type, marking by list and by NFC card, saving, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AttendantJobsTest {

    /**
     * Started fresh in setUp and stopped in tearDown; one test swaps it for a server built from an
     * edited seed, and tearDown then stops that one.
     */
    private SchoolServer server;
    /**
     * The JVM default zone saved before the test, so tearDown can restore it for later test
     * classes.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The app reads the device clock as +05:30 and shifts it to the route's z_offset
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void routeDialogStopAndChoiceOpenMarkingWithExtras() {
        // Route 1 is put inside its pickup window, which shows up as type 16384 in the extras
        // further down.
        server.setWindowsAroundNow(1, SchoolServer.PICKUP);
        server.setRouteZOffset(2, 0); // a route kept in UTC: its windows follow its own offset
        // Route 2 is inside its drop window, which shows up as type 32768.
        server.setWindowsAroundNow(2, SchoolServer.DROP);
        MainActivity main = openMain("attendant", "attendant123");

        // The dialog lists both routes, and index 1 picks R2.
        assertEquals("[R1, R2]", choose(main, R.id.attendant_select_route, 1));
        // Right after a route is chosen, and before any stop, this wrapper is still hidden.
        assertEquals(View.GONE, main.findViewById(R.id.attendant_choice_bu_wrapper).getVisibility());
        assertEquals("[Koramangala Forum, Ejipura Signal, Viveknagar Church, Green Valley School Gate]", choose(main, R.id.attendant_select_stop, 1));
        // The mark button stays hidden until Board or Deboard is chosen.
        assertEquals(View.GONE, main.findViewById(R.id.attendant_mark_button).getVisibility());
        main.findViewById(R.id.attendant_choice_deboard).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.attendant_mark_button).getVisibility());
        main.findViewById(R.id.attendant_mark_button).performClick();
        // The fields are class, route_id, route_number, stop_id, stop_name, attendance_type and
        // attendance_subtype. 32768 comes from route 2's drop window and subtype 2 from Deboard.
        assertEquals("MarkAttendanceActivity 2 R2 22 Ejipura Signal 32768 2", extras(shadowOf(main).getNextStartedActivity()));

        // Choosing another route lists the same routes again, and index 0 is R1.
        assertEquals("[R1, R2]", choose(main, R.id.attendant_select_route, 0));
        choose(main, R.id.attendant_select_stop, 3);
        main.findViewById(R.id.attendant_choice_board).performClick();
        main.findViewById(R.id.attendant_mark_button).performClick();
        // Index 3 is the last stop, id 90. Type 16384 comes from route 1's pickup window and
        // subtype 1 from Board.
        assertEquals("MarkAttendanceActivity 1 R1 90 Green Valley School Gate 16384 1", extras(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void oneRouteIsSelectedAtOnceAndNoRouteIdles() {
        // The kind is 0 rather than PICKUP or DROP, so the page shows the not-pickup-or-drop-time
        // error below.
        server.setWindowsAroundNow(3, 0);
        MainActivity main = openMain("oneroute", "oneroute123");
        // With a single assigned route, it is selected with no dialog.
        assertEquals("R3", text(main, R.id.attendant_select_route_text));
        assertEquals("It is not pickup or drop time now.", text(main, R.id.attendant_error_text));
        assertEquals(View.GONE, main.findViewById(R.id.attendant_select_stop).getVisibility());

        // A user with no route gets the error and no selection controls.
        main = openMain("noroute", "noroute123");
        assertEquals("No route is assigned to you.", text(main, R.id.attendant_error_text));
        assertEquals(View.GONE, main.findViewById(R.id.attendant_selection_wrapper).getVisibility());
    }

    @Test
    public void timeWindowsAcrossMidnightInRouteZones() {
        // Route 1 is at about 00:30 in its zone and route 2 at about 12:30 in another
        zoneNear(1, 0);
        zoneNear(2, 12);
        // Pickup crosses midnight and 00:30 lies between its end and start; drop crosses and holds it
        server.setRouteWindows(1, "23:00:00", "00:10:00", "22:00:00", "01:00:00");
        // Pickup crosses midnight and 12:30 is after its start
        server.setRouteWindows(2, "12:00:00", "02:00:00", "03:00:00", "04:00:00");
        MainActivity main = openMain("attendant", "attendant123");
        // Route 1 at 00:30 is outside pickup (23:00 to 00:10) but inside drop (22:00 to 01:00,
        // across midnight), so it gets the drop type 32768.
        assertEquals(32768L, typeOf(main, 0));
        // Route 2 at 12:30 is inside pickup (12:00 to 02:00 across midnight), so it gets 16384,
        // and the 03:00 to 04:00 drop window is not used.
        assertEquals(16384L, typeOf(main, 1));
    }

    @Test
    public void tapDoesNotMarkLongPressMarksAndUnmarks() {
        MarkAttendanceActivity mark = openMarking(1);
        RecyclerView list = mark.findViewById(R.id.attendance_students_list);
        List<String> calls = new ArrayList<>();
        // This extra listener only records callbacks. The activity's own listener still acts,
        // which is why the long-pressed row turns yellow.
        list.addOnItemTouchListener(new RecyclerItemClickListener(mark, new RecyclerItemClickListener.OnItemClickListener() {
            public void onItemClick(View view, int position) { calls.add("tap " + position); }
            public void onItemLongClick(View view, int position) { calls.add("long " + position); }
        }));
        // A 50 ms hold ends as a tap. The 700 ms hold that follows lasts past the platform
        // long-press timeout.
        touch(list, 1, 50);
        touch(list, 2, 700);
        assertEquals("[tap 1, long 2]", calls.toString());
        // The tap leaves Kiran unmarked, and the long press marks Meera yellow.
        assertEquals("Asha Kumar W|Kiran Rao W|Meera Nair Y", rows(mark));
        // A second long press on the same row unmarks it.
        touch(list, 2, 700);
        assertEquals("Asha Kumar W|Kiran Rao W|Meera Nair W", rows(mark));
    }

    @Test
    public void markSearchSaveAndKeepForTheDay() {
        MarkAttendanceActivity mark = openMarking(1);
        // The default Robolectric device has no NFC: the notice shows and the list still works
        assertTrue(nfcNotice());
        // Saving with nothing changed sends two empty lists (the "Nothing to save" branch needs no students)
        assertEquals("Success!: Successfully saved", save(mark));
        RecyclerView list = mark.findViewById(R.id.attendance_students_list);
        touch(list, 0, 700);
        touch(list, 2, 700);
        assertEquals("Asha Kumar Y|Kiran Rao W|Meera Nair Y", rows(mark));
        ((EditText) mark.findViewById(R.id.attendant_mark_attendance_search)).setText("meer");
        // The search filters on part of the name regardless of case: "meer" keeps only Meera, and
        // her mark survives the filtering.
        assertEquals("Meera Nair Y", rows(mark));
        ((EditText) mark.findViewById(R.id.attendant_mark_attendance_search)).setText("");

        assertEquals("Success!: Successfully saved", save(mark));
        // Saved marks turn green, and Kiran, never marked, stays white.
        assertEquals("Asha Kumar G|Kiran Rao W|Meera Nair G", rows(mark));
        LocalDate today = LocalDate.now();
        // Asha (1001) and Meera (1004) are stored with the pickup type 16384, while Kiran (1003)
        // has 0.
        assertEquals(16384L, server.attendanceFlags(1001, today));
        assertEquals(0L, server.attendanceFlags(1003, today));
        assertEquals(16384L, server.attendanceFlags(1004, today));

        // Unmarking a saved student sends them as unmarked
        touch(list, 0, 700);
        assertEquals("Success!: Successfully saved", save(mark));
        // Asha's flags drop back to 0 and Meera's saved mark is left alone.
        assertEquals(0L, server.attendanceFlags(1001, today));
        assertEquals(16384L, server.attendanceFlags(1004, today));

        // Reopened the same day the marks are kept; a new day starts clean
        Intent intent = mark.getIntent();
        // Asha's saved unmark shows white and Meera's saved mark green.
        assertEquals("Asha Kumar W|Kiran Rao W|Meera Nair G", rows(startMarking(intent)));
        // Moving the stored timestamp for this route, type and subtype back one day (86400000 ms)
        // makes the stored marks count as old.
        TestSupport.app().getSharedPreferences("attendant", 0).edit()
                .putLong("att_timestamp_1_16384_1", System.currentTimeMillis() - 86400000L).commit();
        assertEquals("Asha Kumar W|Kiran Rao W|Meera Nair W", rows(startMarking(intent)));
    }

    @Test
    public void aStudentUnmarkedAndSavedIsMarkedAndSentAgain() {
        MarkAttendanceActivity mark = openMarking(1);
        RecyclerView list = mark.findViewById(R.id.attendance_students_list);
        // Mark, save, unmark, save, which leaves Asha saved as unmarked on the server.
        touch(list, 0, 700);
        save(mark);
        touch(list, 0, 700);
        save(mark);
        assertEquals(0L, server.attendanceFlags(1001, LocalDate.now()));

        touch(list, 0, 700);
        // Marked again after her unmarked save, she shows yellow rather than green.
        assertEquals("Asha Kumar Y|Kiran Rao W|Meera Nair W", rows(mark));
        assertEquals("Success!: Successfully saved", save(mark));
        // The next save sends her as marked again.
        assertEquals(16384L, server.attendanceFlags(1001, LocalDate.now()));
    }

    @Test
    public void nfcCardMarksTheStudentInTheList() throws Exception {
        // The NFC feature is switched on before the activity is built, so no "NFC Not Supported"
        // notice appears.
        shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The controller is kept so that tags can be delivered through newIntent, as the NFC
        // reader does.
        ActivityController<MarkAttendanceActivity> controller = Robolectric.buildActivity(MarkAttendanceActivity.class,
                openMarkingIntent(2)).setup();
        MarkAttendanceActivity mark = controller.get();
        // The student list loads asynchronously, so the test waits for the adapter.
        TestSupport.waitFor(() -> mark.findViewById(R.id.attendance_students_list) != null
                && ((RecyclerView) mark.findViewById(R.id.attendance_students_list)).getAdapter() != null);
        assertFalse(nfcNotice());

        // Arjun's card has a 7-byte id
        assertEquals("Attendance Marked!: Arjun Shetty's attendance is updated.", scan(controller, server.tagBytes(1005)));
        // Arjun's row turns yellow after his card.
        assertEquals("Arjun Shetty Y|Divya Menon W", rows(mark));
        // A 4-byte id that matches no student.
        assertEquals("Invalid ID!: Card not assigned to a student.", scan(controller, new byte[] {1, 2, 3, 4}));
        ((EditText) mark.findViewById(R.id.attendant_mark_attendance_search)).setText("arjun");
        // Divya is on the route, but the filter hides her row, so her card answers Not Found.
        assertEquals("Not Found!: Divya Menon is not in the list.", scan(controller, server.tagBytes(1006)));
        ((EditText) mark.findViewById(R.id.attendant_mark_attendance_search)).setText("");
        // Clearing the filter brings her back, still unmarked.
        assertEquals("Arjun Shetty Y|Divya Menon W", rows(mark));

        // Divya's card read while a save is under way: Arjun is saved, she waits for the next save
        mark.findViewById(R.id.attendance_save_button).performClick();
        // Polls every 20 ms, for up to 15 s, until the server holds Arjun's flag.
        for (long end = System.currentTimeMillis() + 15000; server.attendanceFlags(1005, LocalDate.now()) == 0; Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
        // Divya's card arrives while the save is still under way.
        controller.newIntent(tagIntent(server.tagBytes(1006)));
        // Her answer dialog is kept so it can be dismissed later.
        Dialog divya = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> "Success!".equals(title(ShadowDialog.getLatestDialog())));
        // Arjun is saved (green) and Divya is marked (yellow) but was not part of that save.
        assertEquals("Arjun Shetty G|Divya Menon Y", rows(mark));
        assertEquals(0L, server.attendanceFlags(1006, LocalDate.now()));
        // Another card before OK on her answer: both answers show and close
        assertEquals("Attendance Marked!: Arjun Shetty's attendance is updated.", scan(controller, server.tagBytes(1005)));
        // Closing her older dialog by hand.
        divya.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The next save sends Divya.
        assertEquals("Success!: Successfully saved", save(mark));
        assertEquals(16384L, server.attendanceFlags(1006, LocalDate.now()));
    }

    @Test
    public void aRouteWithNoStudentsFindsNoCardAndSavesNothing() throws Exception {
        // The seed with route 2's students moved to route 3, so the attendant's route 2 has none
        JSONObject seed = new JSONObject(SchoolServer.seed());
        for (int i = 0; i < seed.getJSONArray("students").length(); i++) {
            JSONObject student = seed.getJSONArray("students").getJSONObject(i);
            student.put("route", student.getInt("route") == 2 ? 3 : student.getInt("route"));
        }
        // The per-test server is replaced by one built from the edited seed.
        server.stop();
        server = TestSupport.startServer(seed.toString());

        openMarking(1); // Asha's card is known to the phone from route 1's list
        shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<MarkAttendanceActivity> controller = Robolectric.buildActivity(MarkAttendanceActivity.class,
                openMarkingIntent(2)).setup();
        // Waits until the latest dialog has closed, which means the route 2 screen has finished
        // loading.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Asha's card is known from route 1, but route 2's empty list has no row for her.
        assertEquals("Not Found!: Asha Kumar is not in the list.", scan(controller, server.tagBytes(1001)));
        // With no students, saving reports "Nothing to save".
        assertEquals("Error!: Nothing to save", save(controller.get()));
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() {
        MainActivity main = openMain("attendant", "attendant123");
        assertTrue(server.sessionUsers().contains("attendant"));
        // Opens the logout confirmation from the menu.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_attendant_logout));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The next started activity is the login screen.
        assertEquals(LoginActivity.class.getName(), TestSupport.waitForNext(main).getComponent().getClassName());
        // The server no longer holds the attendant's session.
        assertFalse(server.sessionUsers().contains("attendant"));
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    private MainActivity openMain(String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.signIn(user, password)).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.attendant_selection_wrapper).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.attendant_error_wrapper).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Opens the list dialog behind a view, picks an item and returns the items it listed. */
    private static String choose(MainActivity main, int viewId, int which) {
        main.findViewById(viewId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        // The same index is passed as both position and id.
        dialog.getListView().performItemClick(null, which, which);
        // Runs the work the item click posted, so the view reflects the choice.
        shadowOf(Looper.getMainLooper()).idle();
        return items.toString();
    }

    /** The attendance type the mark button hands on after choosing the route, a stop and Board. */
    private static long typeOf(MainActivity main, int route) {
        choose(main, R.id.attendant_select_route, route);
        choose(main, R.id.attendant_select_stop, 0);
        main.findViewById(R.id.attendant_choice_board).performClick();
        main.findViewById(R.id.attendant_mark_button).performClick();
        // The default of -1 shows up if the extra is missing.
        return shadowOf(main).getNextStartedActivity().getLongExtra("attendance_type", -1);
    }

    /** Sets the route's zone offset so that its local time is about hour:30 now. */
    private void zoneNear(int route, int hour) {
        int minutes = Math.floorMod(hour * 60 + 30 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60, 1440);
        // Values above 720 are shifted down by 1440, so the offset stays between −719 and 720. The
        // example's 870 becomes −570, and −570 minutes from 10:00 UTC is 00:30.
        server.setRouteZOffset(route, minutes > 720 ? minutes - 1440 : minutes);
    }

    private static String extras(Intent intent) {
        Bundle e = intent.getExtras();
        // The regex drops everything up to the last dot, leaving the bare class name. The fields
        // follow, separated by spaces.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + e.getInt("route_id") + " "
                + e.getString("route_number") + " " + e.getInt("stop_id") + " " + e.getString("stop_name") + " "
                + e.getLong("attendance_type") + " " + e.getInt("attendance_subtype");
    }

    /** The intent MainActivity sends for the route (inside its pickup window), its first stop and Board. */
    private Intent openMarkingIntent(int route) {
        server.setWindowsAroundNow(route, SchoolServer.PICKUP);
        MainActivity main = openMain("attendant", "attendant123");
        choose(main, R.id.attendant_select_route, route - 1);
        choose(main, R.id.attendant_select_stop, 0);
        main.findViewById(R.id.attendant_choice_board).performClick();
        main.findViewById(R.id.attendant_mark_button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private MarkAttendanceActivity openMarking(int route) {
        return startMarking(openMarkingIntent(route));
    }

    private static MarkAttendanceActivity startMarking(Intent intent) {
        MarkAttendanceActivity mark = Robolectric.buildActivity(MarkAttendanceActivity.class, intent).setup().get();
        // Returns only once the student list has an adapter, which is set after the students load.
        TestSupport.waitFor(() -> ((RecyclerView) mark.findViewById(R.id.attendance_students_list)).getAdapter() != null);
        return mark;
    }

    /** The shown rows as "NAME COLOUR", W white (unmarked), Y yellow (marked), G green (saved). */
    private static String rows(MarkAttendanceActivity mark) {
        RecyclerView list = layout(mark.findViewById(R.id.attendance_students_list));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            CardView card = (CardView) list.getChildAt(i);
            int colour = card.getCardBackgroundColor().getDefaultColor();
            rows.append(i > 0 ? "|" : "").append(text(card, R.id.attendance_list_student_name))
                    .append(colour == 0xffffffff ? " W" : colour == 0xffffff00 ? " Y" : colour == 0xff00ff00 ? " G" : " ?");
        }
        return rows.toString();
    }

    /**
     * Lets posted work run, then measures and lays out at a fixed 1080×1920 so that the list has
     * children to read or press.
     */
    private static RecyclerView layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** Presses a row for holdMillis, with real MotionEvents through the RecyclerView. */
    private static void touch(RecyclerView list, int row, long holdMillis) {
        View child = layout(list).getChildAt(row);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // Both events share this down time, so the UP event counts as the end of the same gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling advances the paused looper's clock by the hold time, which lets a long-press
        // callback fire before the UP event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets the handlers and row updates run after the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Clicks Save and returns the result dialog as "TITLE: MESSAGE". */
    private static String save(MarkAttendanceActivity mark) {
        // The dialog showing before the click, so the wait can tell the new one apart.
        Dialog before = ShadowDialog.getLatestDialog();
        mark.findViewById(R.id.attendance_save_button).performClick();
        // Waits for a newer dialog that has an alert title.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && title(ShadowDialog.getLatestDialog()) != null);
        return dialogText(ShadowDialog.getLatestDialog());
    }

    /** Hands the activity a tag with these id bytes, as the NFC reader does, and returns the answer, then presses OK. */
    private static String scan(ActivityController<MarkAttendanceActivity> controller, byte[] id) {
        // Delivers the tag through newIntent, the path a tag takes when it is read while the
        // activity is open.
        controller.newIntent(tagIntent(id));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = dialogText(answer);
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK, as the attendant does
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private static Intent tagIntent(byte[] id) {
        // A mock tag with only the id bytes and no technologies.
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0L);
        // The id is put both inside the Tag and as EXTRA_ID.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    private static boolean nfcNotice() {
        // Checks every dialog shown so far, not just the latest.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> "NFC Not Supported".equals(title(d)));
    }

    private static String title(Dialog dialog) {
        // Null for dialogs with no appcompat alert title.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String dialogText(Dialog dialog) {
        return title(dialog) + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    private static String text(Object parent, int id) {
        // The parent may be a View, such as a card, or the MainActivity.
        View view = parent instanceof View ? ((View) parent).findViewById(id) : ((MainActivity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
