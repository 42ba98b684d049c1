/*
 * Checks the parent's attendance calendar against the marks held by a SchoolServer. Each test sets
 * the default time zone to Asia/Kolkata so that LocalDate.now agrees with the server's day. open
 * signs in, can switch to the second child, opens attendance and waits for the loading dialog to
 * close. days reads the 6 by 7 grid into a map from day of month to cell, and cell reaches a given
 * month with the month buttons. A cell shows the day, then P or A, a newline and a time; its
 * colour marks present, absent or a coming day.
 */
package com.jallalin.eschool.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.parent.activities.AttendanceActivity;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import schoolserver.SchoolServer;

/** The attendance calendar of the chosen child, from the server's marks. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceCalendarTest {

    private SchoolServer server;
    /**
     * The zone in force before the test, restored in tearDown so the change does not reach other
     * tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The routes' own zone, so the device's today is the server's.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Attendance opened from the home screen as a parent, for the first or the second child. */
    private static AttendanceActivity open(boolean secondChild) {
        ParentsMainActivity home = Robolectric.buildActivity(ParentsMainActivity.class,
                TestSupport.signIn("parent", "parent123")).setup().get();
        if (secondChild) {
            // Tapping the student name opens a chooser in which list position 1 is the second
            // child; idling lets the choice apply before attendance opens.
            home.findViewById(R.id.parent_student_name).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        home.findViewById(R.id.parent_attendance).performClick();
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitLoaded();
        return attendance;
    }

    private static void waitLoaded() {
        // Loaded once the newest dialog, the one shown while the marks load, is no longer showing.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The grid's cells by their day of month, checking each day shows once. */
    private static Map<Integer, TextView> days(AttendanceActivity a) {
        Map<Integer, TextView> days = new HashMap<>();
        // 42 cells fit any month: at most 31 days plus up to 6 blank cells before day 1.
        for (int week = 1; week <= 6; week++) {
            for (int day = 1; day <= 7; day++) {
                TextView cell = a.findViewById(cellId(a, day, week));
                // Empty cells are padding before day 1 or after the last day.
                if (cell.length() > 0) {
                    // The day number is the text before the first space or newline, so both "5
                    // P\n7:42" and "5\n" give 5; a non-null put means a day appeared twice.
                    assertNull(days.put(Integer.parseInt(cell.getText().toString().split("[ \n]")[0]), cell));
                }
            }
        }
        return days;
    }

    private static int cellId(AttendanceActivity a, int day, int week) {
        // Ids are found by name at run time; a name with no matching id gives 0, and findViewById
        // then returns null.
        return a.getResources().getIdentifier("cal_day_" + day + "_week_" + week, "id", a.getPackageName());
    }

    /** The cell of a date, after moving to its month with the month buttons. */
    private static TextView cell(AttendanceActivity a, LocalDate date) {
        // The next button stops at the current month, and the allowed range is at most 24 months,
        // so 30 clicks always end on this month.
        for (int i = 0; i < 30; i++) {
            a.findViewById(R.id.cal_next_month_button).performClick();
        }
        // Then one click back for each month between the date and now; a date 40 days ago takes
        // one or two clicks.
        for (long i = YearMonth.from(date).until(YearMonth.now(), ChronoUnit.MONTHS); i > 0; i--) {
            a.findViewById(R.id.cal_prev_month_button).performClick();
        }
        return days(a).get(date.getDayOfMonth());
    }

    private static String title(YearMonth ym) {
        // Same form as the title view: the month's full name in the default locale, a comma, then
        // the year.
        return ym.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + ", " + ym.getYear();
    }

    private static void assertCell(String text, int color, TextView cell) {
        assertEquals(text, cell.getText().toString());
        assertEquals(color, cell.getCurrentTextColor());
    }

    @Test
    public void pickupAndDropShowPresentDaysWithTheirTimes() {
        AttendanceActivity a = open(false);
        LocalDate today = LocalDate.now();
        LocalDate d1 = today.minusDays(1), d2 = today.minusDays(2), d40 = today.minusDays(40);
        // Seed for 1001: pickup 07:42 and drop 15:05 a day ago, pickup 07:39 two days ago.
        assertCell(d1.getDayOfMonth() + " P\n7:42", Color.GREEN, cell(a, d1));
        assertCell(d2.getDayOfMonth() + " P\n7:39", Color.GREEN, cell(a, d2));
        // 40 days back lands one or two months earlier, so month navigation is exercised too.
        assertCell(d40.getDayOfMonth() + " P\n7:50", Color.GREEN, cell(a, d40));
        // Today has no pickup, so it shows as absent in red.
        assertCell(today.getDayOfMonth() + " A\n", Color.RED, cell(a, today));

        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_parent_attendance_drop);
        // Switching to drop reloads the marks, so the test waits again; d2 had only a pickup, so
        // it is absent here.
        waitLoaded();
        assertCell(d1.getDayOfMonth() + " P\n15:05", Color.GREEN, cell(a, d1));
        assertCell(d2.getDayOfMonth() + " A\n", Color.RED, cell(a, d2));
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.nav_parent_attendance_pickup);
        waitLoaded();
        // Back on pickup, the earlier pickup time for d2 shows again.
        assertCell(d2.getDayOfMonth() + " P\n7:39", Color.GREEN, cell(a, d2));
    }

    /** Every month from this one back to January of last year, for the second child; no further. */
    @Test
    public void monthsRunFromJanuaryLastYearToThisMonthWithPresentAbsentAndComingDays() {
        AttendanceActivity a = open(true);
        LocalDate today = LocalDate.now();
        // The earliest month the calendar allows.
        YearMonth first = YearMonth.of(today.getYear() - 1, 1);
        View prev = a.findViewById(R.id.cal_prev_month_button), next = a.findViewById(R.id.cal_next_month_button);
        TextView title = a.findViewById(R.id.cal_month_year);
        // On the current month the next button is dimmed to 0.4; the click after it leaves the
        // title on this month, as the first loop pass checks.
        assertEquals(0.4f, next.getAlpha(), 0);
        next.performClick();
        for (YearMonth ym = YearMonth.now(); ; ym = ym.minusMonths(1)) {
            assertEquals(title(ym), title.getText().toString());
            Map<Integer, TextView> days = days(a);
            assertEquals(ym.toString(), ym.lengthOfMonth(), days.size());
            // Columns run Sunday first: getValue gives Monday 1 through Sunday 7, so % 7 + 1 puts
            // Sunday in column 1 and, for example, a month starting on Wednesday (3) has day 1 in
            // column 4.
            assertEquals(cellId(a, ym.atDay(1).getDayOfWeek().getValue() % 7 + 1, 1), days.get(1).getId());
            for (Map.Entry<Integer, TextView> day : days.entrySet()) {
                LocalDate date = ym.atDay(day.getKey());
                if (date.equals(today.minusDays(1))) {
                    // Seed for 1002: pickup 07:31 a day ago.
                    assertCell(day.getKey() + " P\n7:31", Color.GREEN, day.getValue());
                } else if (date.isAfter(today)) {
                    // Days after today show just the number, in grey.
                    assertCell(day.getKey() + "\n", Color.GRAY, day.getValue());
                } else {
                    assertCell(day.getKey() + " A\n", Color.RED, day.getValue());
                }
            }
            // Stops after checking January of last year.
            if (ym.equals(first)) {
                break;
            }
            prev.performClick();
        }
        // One more click back stays on January; now prev is dimmed and next is at full opacity.
        prev.performClick();
        assertEquals("January, " + first.getYear(), title.getText().toString());
        assertEquals(1.0f, next.getAlpha(), 0);
        assertEquals(0.4f, prev.getAlpha(), 0);
        // 30 clicks forward overshoot, and the calendar stops at the current month.
        for (int i = 0; i < 30; i++) {
            next.performClick();
        }
        assertEquals(title(YearMonth.now()), title.getText().toString());
        assertEquals(0.4f, next.getAlpha(), 0);
        assertEquals(1.0f, prev.getAlpha(), 0);
    }
}
