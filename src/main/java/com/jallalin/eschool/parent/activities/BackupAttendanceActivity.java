/*
 * Shows one month of a student's route pick or drop attendance as a grid of six week rows by seven
 * day columns, browsable from January of last year up to the current month. onCreate finds the
 * views, wires the month buttons and starts AttendanceFetchTask, whose result loadAttendance
 * unpacks into arrays keyed by year parity before refreshCalendar runs. refreshCalendar copies the
 * month and year fields into displayedDate, dims a button at either end of the range, and calls
 * renderCalendar, which lays the days out row by row through fillWeekRow. Each cell reads the
 * shared arrays, type and today to show present with a time, absent, or a grey future day.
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
import androidx.appcompat.widget.Toolbar;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;

import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupAttendanceActivity extends AppCompatActivity {

    private TextView monthYearView;
    /**
     * Indexed [row][col]; col is DAY_OF_WEEK - 1, so Sunday (1) is column 0 and Saturday (7)
     * column 6.
     */
    private TextView[][] dayViews;
    private View prevButton;
    private View nextButton;
    private int month;                  // Current displayed month
    private int year;                   // Current displayed year
    private Calendar today;
    /**
     * Earliest month the previous button reaches; set in onCreate.
     */
    private Calendar minDate;
    /**
     * The same Calendar object as today, so the latest month the next button reaches is the
     * current one.
     */
    private Calendar maxDate;
    /**
     * Only its year and month matter; refreshCalendar overwrites them from the month and year
     * fields before each draw.
     */
    private Calendar displayedDate;
    private Context context;
    private int currentYear;
    private ProgressDialog progressDialog;
    private SchoolCache session;
    /**
     * Indexed [year % 2][month 0-11][day - 1]. While null, every day up to today renders as
     * absent.
     */
    private long[][][] attendanceFlags;
    /**
     * Same layout as attendanceFlags; each entry packs two four-digit times as decimal digits,
     * e.g. 14300730 gives 730 from the lower four and 1430 from the four above.
     */
    private long[][][] attendanceTimes;
    /**
     * Selects both the flag bit that means present and which packed time is shown.
     */
    private long type;

    /**
     * Writes consecutive days from startDay into columns startCol to endCol - 1, blanks the
     * columns on both sides, and returns the next day number, which renderCalendar passes to the
     * following row. Example: startCol 6, endCol 7, startDay 1 puts day 1 in the last column and
     * returns 2.
     */
    private int fillWeekRow(int row, int startCol, int endCol, int startDay, int displayedYear, int displayedMonth) {
        for (int col = 0; col < startCol; col++) {
            dayViews[row][col].setText("");
        }
        int day = startDay;
        for (int col = startCol, i; col < endCol; col++) {
            String text; int color;
            // Only in the current month of the current year, days after today show grey with no
            // present or absent mark.
            if (displayedYear == getYear(today) && displayedMonth == getMonth(today) && day > getDayOfMonth(today)) {
                text = day + "\n";
                color = Color.GRAY;
            } else if (attendanceFlags != null && ((attendanceFlags[displayedYear%2][displayedMonth][i = day - 1] & type) > displayedYear)) {
                text = day + " P\n";
                color = Color.GREEN;
                // pick time is kept in the lower four digits, drop time in the four above them
                long time = (type == 16384L)
                        ? attendanceTimes[displayedYear%2][displayedMonth][i] % 10000L
                        : (type == 32768L)
                        ? attendanceTimes[displayedYear%2][displayedMonth][i] % 100000000L / 10000L
                        : 0L;
                // Hours are the digits above the last two and minutes the last two: 730 prints as
                // 7:30, 1345 as 13:45.
                text += (time/100L) + ":" + (time%100);
            } else {
                text = day + " A\n";
                color = Color.RED;
            }
            dayViews[row][col].setText(text);
            dayViews[row][col].setTextColor(color);
            day++;
        }
        for (int col = endCol; col < 7; col++) {
            dayViews[row][col].setText("");
        }
        return day;
    }

    private int getDayOfMonth(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void setMonth(Calendar calendar, int currentMonth) {
        calendar.set(Calendar.MONTH, currentMonth);
    }

    private int getMonth(Calendar calendar) {
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Replaces both arrays with fresh zeroed ones, then copies data[0] (flags) and data[1]
     * (times), each indexed [year % 2][month][day], for currentYear and the year before. The two
     * years differ by one, so they always land in different parity slots. Each month needs 31
     * numeric entries; otherwise getLong throws JSONException and every day not yet copied stays
     * 0, which renders as absent.
     */
    private void loadAttendance(JSONObject attendance) throws JSONException {
        attendanceFlags = new long[2][12][31];
        attendanceTimes = new long[2][12][31];
        JSONArray attendanceObj = attendance.getJSONArray("data");
        JSONArray attendanceFlagsObj = attendanceObj.getJSONArray(0);
        JSONArray attendanceTimesObj = attendanceObj.getJSONArray(1);
        JSONArray attendanceFlagsCurrentYear = attendanceFlagsObj.getJSONArray(currentYear%2);
        JSONArray attendanceFlagsLastYear = attendanceFlagsObj.getJSONArray((currentYear - 1)%2);
        JSONArray attendanceTimesCurrentYear = attendanceTimesObj.getJSONArray(currentYear%2);
        JSONArray attendanceTimesLastYear = attendanceTimesObj.getJSONArray((currentYear - 1)%2);
        for(int i = 0; i < 12; i++) {
            JSONArray attendanceFlagsLastYearMonths = attendanceFlagsLastYear.getJSONArray(i);
            JSONArray attendanceTimesLastYearMonths = attendanceTimesLastYear.getJSONArray(i);
            JSONArray attendanceFlagsCurrentYearMonths = attendanceFlagsCurrentYear.getJSONArray(i);
            JSONArray attendanceTimesCurrentYearMonths = attendanceTimesCurrentYear.getJSONArray(i);
            for(int j = 0; j < 31; j++) {
                attendanceFlags[currentYear%2][i][j] = attendanceFlagsCurrentYearMonths.getLong(j);
                attendanceTimes[currentYear%2][i][j] = attendanceTimesCurrentYearMonths.getLong(j);
                attendanceFlags[(currentYear - 1)%2][i][j] = attendanceFlagsLastYearMonths.getLong(j);
                attendanceTimes[(currentYear - 1)%2][i][j] = attendanceTimesLastYearMonths.getLong(j);
            }
        }
    }

    private void setYear(Calendar calendar, int currentYear) {
        calendar.set(Calendar.YEAR, currentYear);
    }

    private int getYear(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The title uses the month and year fields; refreshCalendar has just copied them into
     * displayedDate, so title and grid agree.
     */
    private void renderCalendar() {
        monthYearView.setText(new DateFormatSymbols().getMonths()[month] + ", " + year);

        int displayedYear = getYear(displayedDate);
        int displayedMonth = getMonth(displayedDate);
        Calendar calendar = Calendar.getInstance();
        // Day 1 of the displayed month fixes the column where row 0 starts: a month beginning on
        // Wednesday (DAY_OF_WEEK 4) starts in column 3.
        calendar.set(displayedYear, displayedMonth, 1);
        int startDay;

        startDay = 1;
        int firstDayDisplayed = startDay;
        startDay = fillWeekRow(0, calendar.get(Calendar.DAY_OF_WEEK) - 1, 7, startDay, displayedYear, displayedMonth);
        // Rows 1 to 3 are always full weeks; after row 3 between 22 and 28 days are placed.
        startDay = fillWeekRow(1, 0, 7, startDay, displayedYear, displayedMonth);
        startDay = fillWeekRow(2, 0, 7, startDay, displayedYear, displayedMonth);
        startDay = fillWeekRow(3, 0, 7, startDay, displayedYear, displayedMonth);
        // Days still to place, the month length minus startDay plus 1. Example: a 31-day month
        // starting on Saturday ends row 3 at day 22, so startDay is 23 and leftDays 9; row 4 takes
        // 7 days and row 5 the last 2. A 28-day month starting on Sunday leaves 0, blanking both
        // rows.
        int leftDays = displayedDate.getActualMaximum(Calendar.DAY_OF_MONTH) - startDay + firstDayDisplayed;
        int lastDays;
        startDay = fillWeekRow(4, 0, ((lastDays = leftDays) > 7 ? 7 : lastDays), startDay, displayedYear, displayedMonth);
        // leftDays - 7 can be negative; it is clamped to 0 so row 5 is blanked.
        fillWeekRow(5, 0,((lastDays = leftDays - 7) > 0 ? lastDays : 0), startDay, displayedYear, displayedMonth);
    }

    /**
     * Must run after any change to month or year so displayedDate, the button dimming and the grid
     * follow it. Alpha 0.4 only marks an end of the range; the button still takes clicks.
     */
    private void refreshCalendar() {
        setYear(displayedDate, year);
        setMonth(displayedDate, month);
        if (getYear(displayedDate) == getYear(minDate) && getMonth(displayedDate) == getMonth(minDate)) {
            prevButton.setAlpha(0.4f);
            nextButton.setAlpha(1);
        } else if (getYear(displayedDate) == getYear(maxDate) && getMonth(displayedDate) == getMonth(maxDate)) {
            prevButton.setAlpha(1);
            nextButton.setAlpha(0.4f);
        } else {
            prevButton.setAlpha(1);
            nextButton.setAlpha(1);
        }
        renderCalendar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int row, col;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_backup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 16384 selects the pick route attendance, 32768 the drop route attendance
        type = getIntent().getLongExtra("type", 16384L);
        // Any other type value leaves the title unchanged.
        if (type == 16384L) { getSupportActionBar().setTitle("Route Pick Attendance"); }
        else if (type == 32768L) { getSupportActionBar().setTitle("Route Drop Attendance"); }
        context = this;
        session = SchoolCache.getInstance(context);
        // With no current student nothing else is set up: no grid cells, no button listeners and
        // no fetch.
        if (session.currentStudent <= 0) { return; }

        Calendar calendar = Calendar.getInstance();
        // currentYear is read once here and used for both the year range and the parity slots.
        today = calendar;
        currentYear = getYear(calendar);
        Calendar calendar2 = Calendar.getInstance();
        // Day 1, so setting a shorter month in refreshCalendar does not roll into the next one.
        calendar2.set(Calendar.DAY_OF_MONTH, 1);
        displayedDate = calendar2;
        month = getMonth(calendar2);
        year = getYear(calendar2);
        Calendar calendar3 = Calendar.getInstance();
        minDate = calendar3;
        // minDate is 1 January of last year.
        calendar3.set(currentYear - 1, Calendar.JANUARY, 1);
        maxDate = calendar;
        monthYearView = findViewById(R.id.cal_month_year);
        dayViews = new TextView[6][7];
        // Cell ids are resolved by name, cal_day_<column+1>_week_<row+1>, so the layout must
        // define all 42 of them.
        for(row = 0; row < 6; row++) for(col = 0; col < 7; col++) {
            dayViews[row][col] = findViewById(getResources().getIdentifier("cal_day_" + (col + 1) + "_week_" + (row + 1), "id", context.getPackageName()));
        }
        prevButton = findViewById(R.id.cal_prev_month_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At January of last year the view is only redrawn. January of the current year
                // steps back to December of last year; the year == currentYear check stops a step
                // back from January of any other year.
                if (month <= getMonth(minDate) && year <= getYear(minDate)) {
                    refreshCalendar();
                } else {
                    if (month == Calendar.JANUARY) {
                        if (year == currentYear) {
                            year--;
                            month = Calendar.DECEMBER;
                        }
                    } else {
                        month--;
                    }
                    refreshCalendar();
                }
            }
        });
        nextButton = findViewById(R.id.cal_next_month_button);
        // Starts dimmed because the first month shown is the current one, maxDate's month.
        nextButton.setAlpha(0.4f);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the current month of the current year it only redraws; December moves on to
                // January only while year is before currentYear.
                if (month >= getMonth(maxDate) && year >= getYear(maxDate)) {
                    refreshCalendar();
                } else {
                    if (month == Calendar.DECEMBER) {
                        if (year < currentYear) {
                            month = Calendar.JANUARY;
                            year++;
                        }
                    } else {
                        month++;
                    }
                    refreshCalendar();
                }
            }
        });

        // Runs on the thread pool rather than AsyncTask's default serial executor.
        new AttendanceFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private class AttendanceFetchTask extends AsyncTask<Void, JSONObject, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) { return SchoolApi.getAttendance(context, session.getTrip(session.currentStudent).id); }
        @Override
        protected void onPostExecute(JSONObject response) {
            super.onPostExecute(response);
            try {
                // An error response shows its error_msg in a dialog; a JSONException from any step
                // is only printed.
                if (response.getBoolean("error")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("Error!");
                    alertDialogBuilder.setMessage(response.getString("error_msg"));
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { /* Do nothing */ }
                    });
                    alertDialogBuilder.create().show();
                } else {
                    loadAttendance(response);
                }
            } catch (JSONException e) { e.printStackTrace(); }
            // Runs on every path, so the grid is drawn even without data, with past days shown as
            // absent.
            refreshCalendar();
            progressDialog.cancel();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching data");
            progressDialog.show();
        }
    }
}
