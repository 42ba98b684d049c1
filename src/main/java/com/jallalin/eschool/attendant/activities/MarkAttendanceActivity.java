/*
 * Lets an attendant mark which students of one route are present for one attendance type and
 * subtype, by long-pressing rows or scanning NFC cards, and then send the marks to the server.
 * onCreate reads the route, stop and type from the launching intent, wires the search box and save
 * button, sets up NFC foreground dispatch and starts LoadStudentsTask, which syncs the route's
 * students and only then loads stored marks and builds the list. Each student's mark lives in
 * attendance, with savedAttendance holding what the server already has, and both are mirrored in
 * per-user SharedPreferences. Stored marks are kept only for the day they were written; on a new
 * day loadAttendanceState wipes them. SaveAttendanceTask sends only the differences, and onResume
 * and onPause switch card dispatch on and off around the visible period.
 */
package com.jallalin.eschool.attendant.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.attendance.AttendanceAdapter;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.jallalin.eschool.data.Trip;
import com.jallalin.eschool.touch.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkAttendanceActivity extends AppCompatActivity
{
    private Context context;
    private SharedPreferences prefs;
    private SchoolCache store;
    private ProgressDialog progressDialog;
    private ImageView successIcon, failureIcon;
    private RecyclerView studentsList;
    private AttendanceAdapter adapter;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] techLists;

    /**
     * Both come from intent extras in onCreate and are -1 when the extra is missing; together with
     * the route they form the keys of every stored mark.
     */
    private long attendanceType;
    private int attendanceSubtype;
    // Empty until the route's students load, so a save before that, or on a route with no
    // students, finds nothing to send.
    private int[] attendance = new int[0];
    /**
     * Per-student mark, by the same index as attendance, that the server is known to hold: 2 once
     * saved, otherwise what was stored or 0.
     */
    private int[] savedAttendance = new int[0];
    /**
     * -1 until onCreate reads the intent; routeId is used for the sync, the timestamp key and the
     * save call, stopId only for the save call.
     */
    private int routeId = -1, stopId = -1;
    private String routeNumber, stopName;

    /**
     * Builds the list once the students and their marks are loaded; position in the adapter is a
     * row, mapped to an index into store.getIds() by getStudentIndexes().
     */
    private void setupStudentList()
    {
        // Starts with every index 0..n-1, so before any search text every student is shown.
        ArrayList<Integer> ids = new ArrayList<>();
        for(int i = 0; i < store.getIds().size(); i++)
            ids.add(i);

        adapter = new AttendanceAdapter(context, ids, attendance);

        studentsList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position)
            {
                // don't do anything
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                if(adapter != null)
                {
                    // The row may be a filtered one, so it is turned back into the index that
                    // attendance and savedAttendance use.
                    int studentPos = adapter.getStudentIndexes().get(position);
                    // Toggle between unmarked and marked; a student already saved to the server goes back to saved
                    int attendanceStatus = attendance[studentPos];
                    // For example a student at 0 with savedAttendance 2 goes to 2, one at 0 never
                    // saved goes to 1, and one at 1 or 2 goes to 0.
                    if(attendanceStatus >= 1) // is marked
                        attendance[studentPos] = 0; // unmark
                    else if(savedAttendance[studentPos] == 2) // is already saved
                        attendance[studentPos] = 2; // show as saved
                    else
                        attendance[studentPos] = 1; // mark

                    // Only the pressed row is redrawn, using the row position rather than the
                    // student index.
                    if(adapter != null)
                        adapter.notifyItemChanged(position);
                }
            }
        }));

        studentsList.setLayoutManager(new LinearLayoutManager(context));
        studentsList.setAdapter(adapter);
    }

    /**
     * Sizes both arrays to the current student list so index i always matches
     * store.getIds().get(i), then fills them from prefs only when the stored timestamp is from
     * today.
     */
    private void loadAttendanceState()
    {
        ArrayList<Integer> tripIds = store.getIds();
        attendance = new int[tripIds.size()];
        savedAttendance = new int[tripIds.size()];

        String key = "att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype;
        // A missing timestamp gives 0, a date long past, so the first visit for a route and type
        // always goes through resetAttendance.
        long attendanceTimestamp = prefs.getLong(key, 0);
        Calendar attendanceDate = Calendar.getInstance();
        attendanceDate.setTimeInMillis(attendanceTimestamp);
        Calendar now = Calendar.getInstance();

        if(attendanceDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                attendanceDate.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                attendanceDate.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) ) // if it's the same day
        {
            for(int i = 0; i < tripIds.size(); i++)
            {
                // Student keys use the trip id, not the route, while the timestamp key uses the
                // route; both carry type and subtype so pickup and drop, boarding and deboarding
                // are stored apart.
                key = "att_student_" + attendanceType + "_" + attendanceSubtype + "_" + tripIds.get(i);
                this.attendance[i] = prefs.getInt(key, 0);
                // Whatever was stored is taken as what the server has, so a loaded 2 can only be
                // undone by a save that sends the student as unmarked.
                this.savedAttendance[i] = this.attendance[i];
            }
        }
        else // if its a new day then reset earlier attendance
        {
            resetAttendance();
        }
    }

    /**
     * Only subtypes 1 and 2 and the two type values below give words; any other value leaves that
     * part, or the whole title, empty.
     */
    private void updateActionBarTitle()
    {
        String attendanceSubtypeName = "";
        if(attendanceSubtype == 1)
            attendanceSubtypeName = "Boarding";
        else if(attendanceSubtype == 2)
            attendanceSubtypeName = "Deboarding";

        String title = "";
        if(attendanceType == 16384L)
            title = stopName + "(" + routeNumber + ") Pickup " + attendanceSubtypeName + " Attendance";
        else if(attendanceType == 32768L)
            title = stopName + "(" + routeNumber + ") Drop " + attendanceSubtypeName + " Attendance";

        getSupportActionBar().setTitle(title);
    }

    /**
     * Drops stored student marks whose key starts with this type's and subtype's student prefix,
     * then stamps the route's timestamp with now so later loads the same day keep the marks
     * written from here on.
     */
    void resetAttendance()
    {
        // prefs is only set in onCreate, so without it there is nothing to clear.
        if(prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        Map<String, ?> allEntries = prefs.getAll();
        for(String key : allEntries.keySet())
        {
            // Keys shorter than 20 characters are skipped before taking the substring, which would
            // throw on them.
            if(key.length() > 19 && key.substring(0, 19).equals("att_student_" + attendanceType + "_" + attendanceSubtype))
                editor.remove(key);
        }

        String key = "att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype;
        editor.putLong(key, System.currentTimeMillis());
        // apply writes in the background; reads through prefs see the change at once.
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attendant_activity_mark_attendance);
        // The up arrow needs an action bar, which this AppCompat layout is assumed to give, as
        // updateActionBarTitle uses it too.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        int iconSize = SchoolApi.dpToPx(context, 64);

        // One ImageView each is made and reused by every dialog, so each dialog must detach it
        // again on dismiss before another can take it.
        successIcon = new ImageView(context);
        successIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        successIcon.setImageResource(R.drawable.ic_success);

        failureIcon = new ImageView(context);
        failureIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        failureIcon.setImageResource(R.drawable.ic_failure);

        // The app-wide file holds the username; marks are then kept in a file named after that
        // user, so two users on one phone keep separate marks.
        SharedPreferences appPrefs = context.getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
        prefs = context.getSharedPreferences(appPrefs.getString("username", ""), Context.MODE_PRIVATE);
        store = SchoolCache.getInstance(context);

        Intent intent = getIntent();
        // A missing extra gives -1, and routeNumber or stopName then stay null and show as "null"
        // in the title.
        attendanceType = intent.getLongExtra("attendance_type", -1);
        attendanceSubtype = intent.getIntExtra("attendance_subtype", -1);
        routeId = intent.getIntExtra("route_id", -1);
        routeNumber = intent.getStringExtra("route_number");
        stopId = intent.getIntExtra("stop_id", -1);
        stopName = intent.getStringExtra("stop_name");

        studentsList = findViewById(R.id.attendance_students_list);

        EditText searchBox = findViewById(R.id.attendant_mark_attendance_search);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the visible rows on every keystroke; an empty query matches every name,
                // so clearing the box shows all students again.
                String query = s.toString();
                ArrayList<Integer> filteredList = new ArrayList<>();
                int searchStringLength = query.length();
                ArrayList<Integer> ids = store.getIds();
                for(int i = 0; i < ids.size(); i ++)
                {
                    // Trips are looked up by id in the cache map; an id with no trip is left out
                    // of the filtered rows.
                    Trip currentTrip = store.getTrips().get(ids.get(i));
                    if (currentTrip == null)
                        continue;
                    // The match ignores case and can fall anywhere in the name, so "an" matches
                    // both "Anna" and "Ryan".
                    if(searchStringLength <= currentTrip.name.length() && currentTrip.name.toLowerCase().contains(query.toLowerCase()))
                        filteredList.add(i);
                }
                // Typing before the students load has no adapter to update and is not applied
                // later.
                if(adapter != null)
                {
                    adapter.setStudentIndexes(filteredList);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        findViewById(R.id.attendance_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A new task on each click, since an AsyncTask can run only once.
                new SaveAttendanceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if(nfcAdapter != null)
        {
            // SINGLE_TOP makes a scanned card come back to this running screen through onNewIntent
            // instead of starting a second copy.
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MarkAttendanceActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            try
            {
                IntentFilter tagFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                intentFilters = new IntentFilter[] { tagFilter };
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Each inner array is one alternative, so a tag exposing any one of these technologies
            // is dispatched here.
            techLists = new String[][] { new String[] { IsoDep.class.getName() }, new String[] { NfcA.class.getName() }, new String[] { NfcB.class.getName() }, new String[] { NfcF.class.getName() }, new String[] { NfcV.class.getName() }, new String[] { Ndef.class.getName() }, new String[] { NdefFormatable.class.getName() }, new String[] { MifareClassic.class.getName() }, new String[] { MifareUltralight.class.getName() } };
        }
        else
        {
            AlertDialog.Builder nfcNotSupportedAlert = new AlertDialog.Builder(context);
            nfcNotSupportedAlert.setTitle("NFC Not Supported");
            nfcNotSupportedAlert.setMessage("NFC is not present in phone. You will have to mark the attendance manually.");
            nfcNotSupportedAlert.setPositiveButton("OK", null);
            nfcNotSupportedAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ((ViewGroup) failureIcon.getParent()).removeView(failureIcon);
                }
            });
            nfcNotSupportedAlert.setView(failureIcon);
            nfcNotSupportedAlert.create().show();
        }

        // Blocks the screen until LoadStudentsTask finishes and cancels it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Initializing");
        progressDialog.show();

        new LoadStudentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadStudentsTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            // Runs off the main thread; onPostExecute then reads the route's students from store.
            SchoolApi.syncStudentsOfRoute(context, routeId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the main thread after the sync; the title needs no students, so it is set
            // even when none came back.
            updateActionBarTitle();
            // With no students, the arrays stay empty and the adapter is not created.
            if(store.getIds().size() > 0)
            {
                // Must come before setupStudentList, because the adapter is handed the attendance
                // array as it is at that moment; the other order would give it the empty one.
                loadAttendanceState();
                setupStudentList();
            }

            progressDialog.cancel();
        }
    }

    private class SaveAttendanceTask extends AsyncTask<Void, JSONObject, JSONObject>
    {
        ProgressDialog progressDialog;
        /**
         * Fresh arrays per save, since each click makes a new task.
         */
        JSONArray markedStudents = new JSONArray(), unmarkedStudents = new JSONArray();
        /** The marks as this save sends them; a mark or unmark made while it runs is not in it. */
        int[] sentAttendance;

        /**
         * Sends only changes: marked but not yet on the server goes into markedStudents, unmarked
         * but on the server goes into unmarkedStudents. For attendance {1,2,0} and savedAttendance
         * {0,2,2}, index 0 is sent as marked, index 2 as unmarked and index 1 not at all.
         */
        @Override
        protected JSONObject doInBackground(Void... voids)
        {
            ArrayList<Integer> ids = store.getIds();
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < attendance.length; i++)
            {
                if (attendance[i] >= 1)
                {
                    if (savedAttendance[i] < 2)
                        markedStudents.put(ids.get(i));
                }
                else if (savedAttendance[i] == 2)
                    unmarkedStudents.put(ids.get(i));

                // Current marks are written to prefs before the server answers, so they survive a
                // restart even if the save fails.
                String key = "att_student_" + attendanceType + "_" + attendanceSubtype + "_" + ids.get(i);
                editor.putInt(key, attendance[i]);
            }
            String key = "att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype;
            editor.putLong(key, System.currentTimeMillis());
            editor.apply();
            // With no students a made-up error reply is returned, which onPostExecute shows
            // through its error_msg branch as "Nothing to save".
            if (ids.size() > 0)
                return SchoolApi.setAttendance(context, markedStudents, unmarkedStudents, attendanceType, attendanceSubtype, routeId, stopId);
            else
            {
                try
                {
                    return new JSONObject("{\"error\": true, \"error_msg\": \"Nothing to save\"}");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * A reply with responseSet carries two JSON strings, one for the marks and one for the
         * unmarks; it counts as success only when neither reports an error, otherwise the first
         * failing half's error_msg is shown. A reply without it shows its own error_msg, and a
         * JSON parse failure leaves "Unknown error".
         */
        @Override
        protected void onPostExecute(JSONObject response)
        {
            super.onPostExecute(response);

            String title = "Error!";
            String message = "Unknown error";
            try
            {
                if(response.has("responseSet"))
                {
                    JSONObject responseMark = new JSONObject(response.getString("responseSet"));
                    JSONObject responseUnmark = new JSONObject(response.getString("responseUnset"));
                    if(!responseMark.getBoolean("error"))
                    {
                        if(!responseUnmark.getBoolean("error"))
                        {
                            title = "Success!";
                            message = "Successfully saved";
                            SharedPreferences.Editor editor = prefs.edit();
                            ArrayList<Integer> ids = store.getIds();
                            for (int i = 0; i < attendance.length; i++)
                            {
                                // Only after both halves succeed do the students this save marked
                                // become 2 in both arrays, and those it unmarked 0 in
                                // savedAttendance. A change made while it ran waits for the next save.
                                savedAttendance[i] = sentAttendance[i] >= 1 ? 2 : 0;
                                if (attendance[i] >= 1 && sentAttendance[i] >= 1)
                                    attendance[i] = 2;

                                String key = "att_student_" + attendanceType + "_" + attendanceSubtype + "_" + ids.get(i);
                                // The stored value now follows the success, replacing the one
                                // written before sending.
                                editor.putInt(key, attendance[i]);
                            }
                            String key = "att_timestamp_" + routeId + "_" + attendanceType + "_" + attendanceSubtype;
                            editor.putLong(key, System.currentTimeMillis());
                            editor.apply();
                            // Redraws every row so newly saved students show their saved state.
                            adapter.notifyDataSetChanged();
                        }
                        else
                            message = responseUnmark.getString("error_msg");
                    }
                    else
                        message = responseMark.getString("error_msg");
                }
                else
                    message = response.getString("error_msg");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            alertBuilder.create().show();

            progressDialog.cancel();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Taken on the main thread before the background work, so onPostExecute knows exactly
            // what this save sent.
            sentAttendance = attendance.clone();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Saving to server");
            // Not cancelable, so the screen stays blocked until the reply is shown.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Intents that are not card scans go to the default handling.
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
        {
            super.onNewIntent(intent);
            return;
        }

        // A card scanned while an earlier answer is still shown takes its icon for the new answer.
        for (View icon : new View[] { successIcon, failureIcon })
            if (icon.getParent() != null)
                ((ViewGroup) icon.getParent()).removeView(icon);

        // Folds the tag's id bytes, first byte highest, into one number; & 0xff keeps a negative
        // byte from filling the high bits. For bytes 04 A1 2F this gives 0x04A12F, which is
        // 303407.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] tagId = tag.getId();
        long id = 0;
        for (int i = 0; i < tagId.length; i++)
            id = (id << 8) | (tagId[i] & 0xff);

        // null means no student is linked to this card, which gets the "Invalid ID!" dialog.
        Trip trip = store.getTripByTagId(id);
        AlertDialog alert;
        if (trip != null)
        {
            ArrayList<Integer> ids = store.getIds();
            // Only the currently filtered rows are searched, so a student hidden by the search
            // text, or scanned before any list is shown, gets "Not Found".
            ArrayList<Integer> filteredIds = adapter != null ? adapter.getStudentIndexes() : new ArrayList<Integer>();
            int position = -1;
            // row of the student in the currently shown (filtered) list
            int filteredPosition = -1;
            // Walks the visible rows to find the student's index and, separately, its row, since
            // the two differ once a search is typed.
            for (int i = 0; i < filteredIds.size(); i++)
            {
                int index = filteredIds.get(i);
                if (ids.get(index) == trip.id)
                {
                    position = index;
                    filteredPosition = i;
                    break;
                }
            }
            if (position >= 0)
            {
                // A scan only ever marks: 0 becomes 1, while 1 and 2 stay as they are, so a second
                // scan of the same card changes nothing.
                if (attendance[position] < 1)
                    attendance[position] = 1;

                if (adapter != null)
                    adapter.notifyItemChanged(filteredPosition);

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("Attendance Marked!");
                alertBuilder.setMessage(trip.name + "'s attendance is updated.");
                alertBuilder.setPositiveButton("OK", null);
                alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Gone already when a later card took it for its own answer.
                        if (successIcon.getParent() != null)
                            ((ViewGroup) successIcon.getParent()).removeView(successIcon);
                    }
                });
                alertBuilder.setView(successIcon);
                alert = alertBuilder.create();

                // Brings the student's row into view, except for row 0.
                if (filteredPosition > 0)
                    studentsList.scrollToPosition(filteredPosition);
            }
            else
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setTitle("Not Found!");
                alertBuilder.setMessage(trip.name + " is not in the list.");
                alertBuilder.setPositiveButton("OK", null);
                alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Gone already when a later card took it for its own answer.
                        if (failureIcon.getParent() != null)
                            ((ViewGroup) failureIcon.getParent()).removeView(failureIcon);
                    }
                });
                alertBuilder.setView(failureIcon);
                alert = alertBuilder.create();
            }
        }
        else
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Invalid ID!");
            alertBuilder.setMessage("Card not assigned to a student.");
            alertBuilder.setPositiveButton("OK", null);
            alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Gone already when a later card took it for its own answer.
                    if (failureIcon.getParent() != null)
                        ((ViewGroup) failureIcon.getParent()).removeView(failureIcon);
                }
            });
            alertBuilder.setView(failureIcon);
            alert = alertBuilder.create();
        }
        // Every branch sets alert, so exactly one dialog is shown per scan.
        alert.show();
    }

    @Override
    protected void onPause()
    {
        // Foreground dispatch may only be on while the screen is in the foreground, so it is
        // turned off here and on again in onResume.
        super.onPause();

        if(nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume()
    {
        // Without NFC, pendingIntent and the filters were never set and dispatch stays off.
        super.onResume();

        if(nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
    }
}
