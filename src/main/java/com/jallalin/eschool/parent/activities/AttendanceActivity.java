/*
 * Shows one student's attendance as a six-by-seven month grid, for either the pickup or the drop
 * flag chosen in the bottom navigation. The grid covers January of the previous year through the
 * current month. loadAttendance resets the state, binds the grid views and month buttons, then
 * starts FetchAttendanceTask. Its onPostExecute fills two arrays indexed by year parity and calls
 * refreshCalendar, which syncs displayedCalendar, dims the buttons at the range ends and has
 * renderDays fill each row through fillWeekRow. The month buttons only change year and month and
 * redraw from the arrays already held, without fetching again.
 */
package com.jallalin.eschool.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceActivity extends AppCompatActivity {
    private Context context;
    private SchoolCache session;
    private ProgressDialog progressDialog;
    /**
     * Both arrays are indexed as [year % 2][month 0–11][day − 1], so two slots hold the current
     * and the previous year. They stay null until the first successful parse.
     */
    private long[][][] attendanceFlags, attendanceTimes;

    /**
     * year and month give the month on screen, as Calendar values with January as 0.
     */
    private int year, month;
    private int currentYear;
    private long attendanceType;
    private TextView monthYearText;
    private TextView[][] dayViews;
    private View nextMonthButton, prevMonthButton;

    private Calendar minCalendar, maxCalendar, todayCalendar, displayedCalendar;

    /**
     * Each call, including those from the bottom navigation, resets the view to the current month
     * and fetches again. With no student selected (currentStudent ≤ 0), it returns before binding
     * views or listeners, so the grid stays unset.
     */
    private void loadAttendance(long attendanceType) {
        this.attendanceType = attendanceType;
        session = SchoolCache.getInstance(context);
        if(session.currentStudent<=0) {
            return;
        }
        todayCalendar = Calendar.getInstance();
        currentYear = getYear(todayCalendar);

        displayedCalendar = Calendar.getInstance();
        // Day 1, so setting a shorter month in refreshCalendar does not roll into the next one.
        displayedCalendar.set(Calendar.DAY_OF_MONTH, 1);
        month = getMonth(displayedCalendar);
        year = getYear(displayedCalendar);

        // Month navigation boundaries
        minCalendar = Calendar.getInstance();
        // The lower bound is January 1 of the previous year. The upper bound is the same object as
        // todayCalendar, so the current month is the last one shown.
        minCalendar.set(currentYear-1, Calendar.JANUARY, 1);
        maxCalendar = todayCalendar;

        monthYearText = findViewById(R.id.cal_month_year);

        dayViews = new TextView[6][7];
        for(int i=0; i<6; i++) {
            for(int j=0; j<7; j++) {
                // Builds view ids from the names cal_day_<column>_week_<row>, which count from 1.
                // For example, row 0, column 2 looks up "cal_day_3_week_1".
                dayViews[i][j] = findViewById(getResources().getIdentifier("cal_day_" + (j+1) + "_week_" + (i+1), "id", context.getPackageName()));
            }
        }

        prevMonthButton = findViewById(R.id.cal_prev_month_button);
        prevMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from January of the current year, year > min year, so the view moves to
                // December of the previous year. From January of the previous year, neither
                // condition holds, so the view only redraws.
                if(month>getMonth(minCalendar) || year>getYear(minCalendar)) {
                    if(month==Calendar.JANUARY) {
                        if(year==currentYear) {
                            year--;
                            month=Calendar.DECEMBER;
                        }
                    }
                    else {
                        month--;
                    }
                }
                refreshCalendar();
            }
        });
        nextMonthButton = findViewById(R.id.cal_next_month_button);
        // Starts dimmed because the view opens on the current month, which is the upper bound.
        nextMonthButton.setAlpha(0.4f);
        nextMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from December of the previous year, the view goes to January of the
                // current year. On today's month, neither condition holds, so nothing changes.
                if(month<getMonth(maxCalendar) || year<getYear(maxCalendar)) {
                    if(month==Calendar.DECEMBER) {
                        if(year<currentYear) {
                            year++;
                            month=Calendar.JANUARY;
                        }
                    }
                    else {
                        month++;
                    }
                }
                refreshCalendar();
            }
        });
        new FetchAttendanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    private void setYear(Calendar calendar, int year) {
        calendar.set(Calendar.YEAR, year);
    }

    private int getMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    private void setMonth(Calendar calendar, int month) {
        calendar.set(Calendar.MONTH, month);
    }

    private int getDayOfMonth(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Blanks the columns before startDay and from endDay onward, and fills the rest with
     * consecutive dates from startDate. It returns the next date so that the rows can be chained.
     */
    private int fillWeekRow(int week, int startDay, int endDay, int startDate, int displayedYear, int displayedMonth) {
        int currentDate = startDate;

        // fill the elements before the starting day with space
        for(int j=0; j<startDay; j++) {
            dayViews[week][j].setText("");
        }
        for(int j=startDay; j<endDay; j++) {
            String text;
            int color;

            // Days after today in the current month are drawn grey with no mark.
            if(displayedYear == getYear(todayCalendar) && displayedMonth == getMonth(todayCalendar) && currentDate > getDayOfMonth(todayCalendar)) {
                text = currentDate + "\n";
                color = Color.GRAY;
            }
            else if(attendanceFlags != null && (attendanceFlags[displayedYear%2][displayedMonth][currentDate-1] & attendanceType) > displayedYear) {
                long tapTime = 0;
                if (attendanceType == 0x0000000000004000L) {
                    // Both kinds of time are read from one value. Pickup takes the lowest four
                    // decimal digits and drop takes the next four, so 17300815 gives 815 for
                    // pickup and 1730 for drop.
                    tapTime = attendanceTimes[displayedYear % 2][displayedMonth][currentDate - 1] % 10000l;
                } else if (attendanceType == 0x0000000000008000L) {
                    tapTime = attendanceTimes[displayedYear % 2][displayedMonth][currentDate - 1] % 100000000l / 10000l;
                }
                // 815 renders as "8:15" and 1730 as "17:30". The %02d pads minutes, so 905 shows
                // "9:05".
                text = currentDate + " P\n" + (tapTime / 100l) + ":" + String.format("%02d", tapTime % 100l);
                color = Color.GREEN;
            }
            else {
                // Absent, in red. This also covers every past day while attendanceFlags is still
                // null.
                text = currentDate + " A\n";
                color = Color.RED;
            }
            dayViews[week][j].setText(text);
            dayViews[week][j].setTextColor(color);
            currentDate++;
        }
        // fill the rest of the row with space
        for(int j=endDay; j<7; j++) {
            dayViews[week][j].setText("");
        }
        return currentDate;
    }

    private void renderDays() {
        // Month names come from the default locale, indexed by the 0-based month.
        String[] months = new DateFormatSymbols().getMonths();
        monthYearText.setText(months[month] + ", " + year);

        int displayedYear = getYear(displayedCalendar);

        int displayedMonth = getMonth(displayedCalendar);

        Calendar firstDayOfMonth = Calendar.getInstance();
        firstDayOfMonth.set(displayedYear, displayedMonth, 1);
        int currentDate = 1;
        // DAY_OF_WEEK is 1 for Sunday, so column 0 is Sunday. A month starting on Wednesday fills
        // columns 3–6 of row 0 with dates 1–4.
        currentDate = fillWeekRow(0, firstDayOfMonth.get(Calendar.DAY_OF_WEEK)-1, 7, currentDate, displayedYear, displayedMonth);
        currentDate = fillWeekRow(1, 0, 7, currentDate, displayedYear, displayedMonth);
        currentDate = fillWeekRow(2, 0, 7, currentDate, displayedYear, displayedMonth);
        currentDate = fillWeekRow(3, 0, 7, currentDate, displayedYear, displayedMonth);
        // Example: a 31-day month starting on Saturday reaches date 23 after row 3. That gives
        // daysleft 9, so row 4 takes 7 days (23–29) and row 5 takes the remaining 2 (30 and 31).
        int daysleft = 1 + (displayedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) - currentDate);
        currentDate = fillWeekRow(4, 0, daysleft>7 ? 7 : daysleft, currentDate, displayedYear, displayedMonth);
        daysleft -= 7;
        fillWeekRow(5, 0, daysleft>0 ? daysleft : 0, currentDate, displayedYear, displayedMonth);
    }

    private void refreshCalendar() {
        // displayedCalendar stays on day 1, so setting the month never rolls over into the next
        // one.
        setYear(displayedCalendar, year);
        setMonth(displayedCalendar, month);

        // The two bounds are in different years, so at most one of these branches can match.
        if(getYear(displayedCalendar)==getYear(minCalendar) && getMonth(displayedCalendar)==getMonth(minCalendar)) {
            prevMonthButton.setAlpha(0.4f);
            nextMonthButton.setAlpha(1.0f);
        }
        else if(getYear(displayedCalendar)==getYear(maxCalendar) && getMonth(displayedCalendar)==getMonth(maxCalendar)) {
            prevMonthButton.setAlpha(1.0f);
            nextMonthButton.setAlpha(0.4f);
        }
        else {
            prevMonthButton.setAlpha(1.0f);
            nextMonthButton.setAlpha(1.0f);
        }

        renderDays();
    }

    /**
     * Expects data[0] to hold flags and data[1] to hold times, each as [year % 2][12 months][31
     * days]. Fresh arrays stop an earlier load from lingering. A short or missing entry throws
     * JSONException, and any days not yet reached stay 0 and render as absent.
     */
    private void parseAttendance(JSONObject resp) throws JSONException {
        attendanceFlags = new long[2][12][31];
        attendanceTimes = new long[2][12][31];

        JSONArray data = resp.getJSONArray("data");
        JSONArray flags = data.getJSONArray(0);
        JSONArray times = data.getJSONArray(1);

        // The server array uses the same year-parity slot as the local arrays, so an even current
        // year fills slot 0 and puts the previous year in slot 1.
        JSONArray currentYearFlags = flags.getJSONArray(currentYear%2);
        JSONArray lastYearFlags = flags.getJSONArray((currentYear-1)%2);

        JSONArray currentYearTimes = times.getJSONArray(currentYear%2);
        JSONArray lastYearTimes = times.getJSONArray((currentYear-1)%2);

        for(int i=0; i<12; i++) {
            JSONArray currentYearMonthFlags = currentYearFlags.getJSONArray(i);
            JSONArray currentYearMonthTimes = currentYearTimes.getJSONArray(i);

            JSONArray lastYearMonthFlags = lastYearFlags.getJSONArray(i);
            JSONArray lastYearMonthTimes = lastYearTimes.getJSONArray(i);

            for(int j=0; j<31; j++) {
                attendanceFlags[currentYear%2][i][j] = currentYearMonthFlags.getLong(j);
                attendanceTimes[currentYear%2][i][j] = currentYearMonthTimes.getLong(j);

                attendanceFlags[(currentYear-1)%2][i][j] = lastYearMonthFlags.getLong(j);
                attendanceTimes[(currentYear-1)%2][i][j] = lastYearMonthTimes.getLong(j);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.parent_activity_attendance);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Attendance");

        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(navListener);

        // Opens with the same flag that the pickup navigation item loads.
        loadAttendance(0x0000000000004000L);
    }

    private BottomNavigationView.OnNavigationItemSelectedListener navListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.nav_parent_attendance_pickup:
                            loadAttendance(0x0000000000004000L);
                            return true;
                        case R.id.nav_parent_attendance_drop:
                            loadAttendance(0x0000000000008000L);
                            return true;
                    }
                    // Returning false leaves any other item unselected.
                    return false;
                }
            };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class FetchAttendanceTask extends AsyncTask<Void, JSONObject, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... args) {
            // Runs on a worker thread and reads the session's current student there.
            return SchoolApi.getAttendance(context, session.getTrip(session.currentStudent).id);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching data");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            super.onPostExecute(resp);
            try {
                // On a server error, no parsing happens, so the arrays keep whatever the previous
                // load left, or stay null.
                if(resp.getBoolean("error")) {
                    AlertDialog.Builder error = new AlertDialog.Builder(context);
                    error.setTitle("Error!");
                    error.setMessage(resp.getString("error_msg"));
                    error.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    error.create().show();
                }
                else {
                    parseAttendance(resp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after an error or a parse failure, so the grid and buttons are always
            // drawn once the fetch ends.
            refreshCalendar();
            progressDialog.cancel();
        }
    }

}
