/*
 * Runs the parent's home screen from SchoolCache and SchoolApi. onCreate wires the views and picks
 * the student, and onResume starts LoadTask, which fetches stops and message history off the main
 * thread and fills both lists in onPostExecute. The stops array that LoadTask stores is what the
 * item clicks read by position. A long click confirms and runs DeleteStopTask, which reloads the
 * lists on success, and the logout menu item runs LogoutTask, which opens LoginActivity on
 * success. The two tasks share one progressDialog, each showing it in onPreExecute and cancelling
 * it in onPostExecute.
 */
package com.jallalin.eschool.parent.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.adapter.MessageAdapter;
import com.jallalin.eschool.adapter.StopListAdapter;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.common.services.FCMRegistrationService;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.data.SchoolCache;
import com.jallalin.eschool.touch.RecyclerItemClickListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parents' home screen: the chosen student, buttons to the parents' screens, the parent's own
 * stops and the school's messages. A "fragment" extra of 3 opens RouteAlertsActivity on top.
 */
public class ParentsMainActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and used for dialogs, intents and the SchoolApi calls made on
     * background threads.
     */
    private Context context;
    /**
     * Shared by DeleteStopTask and LogoutTask, and created once in onCreate.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds currentStudent and the trips looked up by student id.
     */
    private SchoolCache cache;
    // Per-user prefs, the file named by "username" in the GeocrateSchool prefs.
    private SharedPreferences prefs;

    private TextView studentText;
    private RecyclerView stopsList;
    private RecyclerView messagesList;
    /**
     * Null until the first successful LoadTask, then replaced by each one. The same array goes to
     * StopListAdapter, so a row position indexes straight into it.
     */
    private JSONArray stops;

    /**
     * Updates cache.currentStudent and the per-user "current_student" pref together, so the choice
     * applies now and is written for later; the shown name comes from the cache's trip for that
     * id.
     */
    private void selectStudent(int id){
        cache.currentStudent = id;
        prefs.edit().putInt("current_student", id).apply();
        studentText.setText(cache.getTrip(id).name);
    }

    private void showStudentDialog(){
        // ids and names are built in the same order, so the dialog's which index maps back through
        // ids.get(which); with ids [7, 12], tapping the second row selects 12.
        final ArrayList<Integer> ids = cache.getIds();
        String[] names = new String[ids.size()];
        for (int i=0; i<ids.size(); i++){
            names[i] = cache.getTrip(ids.get(i)).name;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Select Student");
        alertDialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectStudent(ids.get(which));
            }
        });
        // A null listener only dismisses the dialog and leaves the current student unchanged.
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.create().show();
    }

    private void showError(String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.create().show();
    }

    // Shows the error_msg of a response that is not OK; AUTH carries none, null failed to parse.
    private boolean checkOk(JSONObject response){
        // optString gives "" for a missing response_code, so a reply without one counts as a
        // failure.
        if(response != null && response.optString("response_code").equals("OK")){
            return true;
        }
        showError(response == null ? "Unknown Error" : response.optString("error_msg", "Login Error! Please try closing and re-opening the app"));
        return false;
    }

    /**
     * Each button opens its screen with a plain intent and no extras.
     */
    private void startOnClick(int viewId, final Class<?> activity){
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, activity));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parent_activity_main);

        context = this;
        progressDialog = new ProgressDialog(context);
        // Not cancelable, so no second delete or logout starts while one is running.
        progressDialog.setCancelable(false);
        cache = SchoolCache.getInstance(context);
        // The username stored in the "GeocrateSchool" prefs names the per-user prefs file that
        // holds current_student and fcm_token_registered.
        prefs = getSharedPreferences(getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);

        studentText = findViewById(R.id.parent_student_name);
        studentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStudentDialog();
            }
        });
        // A stored student who is no longer among the synced ones is replaced by the first.
        if(cache.getIds().contains(cache.currentStudent)){
            selectStudent(cache.currentStudent);
        } else if(cache.getIds().size() > 0){
            selectStudent(cache.getIds().get(0));
        }

        startOnClick(R.id.parent_bus_location, LocationActivity.class);
        startOnClick(R.id.parent_route, RouteInfoActivity.class);
        startOnClick(R.id.parent_alerts, RouteAlertsActivity.class);
        startOnClick(R.id.parent_attendance, AttendanceActivity.class);
        startOnClick(R.id.parent_contacts, ContactsActivity.class);
        startOnClick(R.id.parent_add_stop, AddEditStopActivity.class);

        stopsList = findViewById(R.id.parent_stops_list);
        stopsList.setLayoutManager(new LinearLayoutManager(context));
        // A tap edits the stop at that position and a long press asks to delete it.
        stopsList.addOnItemTouchListener(new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Null for a position outside the list, such as NO_POSITION.
                JSONObject stop = stops.optJSONObject(position);
                if(stop == null) {
                    return;
                }
                // The same activity opened from parent_add_stop gets no extras; here it gets the
                // stop's fields, and optInt and optDouble supply 0 and NaN when a field is
                // missing.
                Intent intent = new Intent(context, AddEditStopActivity.class);
                intent.putExtra("id", stop.optInt("id"));
                intent.putExtra("name", stop.optString("name"));
                intent.putExtra("lat", stop.optDouble("lat"));
                intent.putExtra("lng", stop.optDouble("lng"));
                intent.putExtra("radius", stop.optDouble("radius"));
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Final so the Yes listener can read the stop after this method has returned.
                final JSONObject stop = stops.optJSONObject(position);
                if(stop == null) {
                    return;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Confirm!");
                alertDialogBuilder.setMessage("Are you sure want to delete the stop " + stop.optString("name") + "?");
                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the thread pool rather than the default serial executor, so it
                        // does not queue behind another AsyncTask.
                        new DeleteStopTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stop.optInt("id"));
                    }
                });
                alertDialogBuilder.setNegativeButton("No", null);
                alertDialogBuilder.create().show();
            }
        }));

        messagesList = findViewById(R.id.parent_messages_list);
        // No touch listener is set, so the messages are display-only.
        messagesList.setLayoutManager(new LinearLayoutManager(context));

        // Missing means false, so the token is registered after the first login too.
        if(!prefs.getBoolean("fcm_token_registered", false)){
            startService(new Intent(context, FCMRegistrationService.class));
        }

        // 3 is what notifications send through StartActivity; other values stay on this screen.
        if(getIntent().getIntExtra("fragment", 0) == 3){
            startActivity(new Intent(context, RouteAlertsActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a stop saved in AddEditStopActivity shows here.
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs both requests one after the other on one background thread and returns them in a fixed
     * order: index 0 holds the stops and index 1 the messages.
     */
    private class LoadTask extends AsyncTask<Void, Void, JSONObject[]> {

        @Override
        protected JSONObject[] doInBackground(Void... voids) {
            return new JSONObject[]{SchoolApi.getStops(context), SchoolApi.getMessageHistory(context)};
        }

        @Override
        protected void onPostExecute(JSONObject[] responses) {
            // Each reply is checked on its own, so a failed message fetch still updates the stops,
            // and two failures show two error dialogs.
            if(checkOk(responses[0])){
                // Replaced only on success, so after a failure the old list and its positions stay
                // as they were.
                stops = responses[0].optJSONArray("stops");
                stopsList.setAdapter(new StopListAdapter(stops));
            }
            if(checkOk(responses[1])){
                messagesList.setAdapter(new MessageAdapter(responses[1].optJSONArray("messages")));
            }
        }
    }

    /**
     * Takes the stop id as its single parameter.
     */
    private class DeleteStopTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Integer... ids) {
            return SchoolApi.deleteStop(context, ids[0]);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Deleting stop");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // Closed whether or not the delete succeeded.
            progressDialog.cancel();
            if(checkOk(response)){
                // The list is fetched again rather than the row removed locally, so stops and the
                // adapter both come from one server reply.
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.parent_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the logout item is handled here; every other item goes to super.
        if (item.getItemId() == R.id.action_parent_logout) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle("Confirm!");
            alertDialogBuilder.setMessage("Are you sure want to logout?");
            alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            alertDialogBuilder.setNegativeButton("No", null);
            alertDialogBuilder.create().show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the FCM token, sends the logout request, and reports true only when the server
     * answers with a JSON result of "SUCCESS".
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Only a JSONException replaces this text, so a non-200 code or a non-JSON reply shows it
         * as it is.
         */
        String errorMessage = "User cannot be logged out!";

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs before the logout request and whatever that request returns.
            SchoolApi.deleteFcmToken(context);

            JSONObject response = SchoolApi.sendRequest(context, "https://school.example", "/json/logout/", "GET", null);

            try {
                // The reply wraps the HTTP exchange: a numeric response_code, a content_type, and
                // the body as a string under "response". For example, code 200 with content_type
                // "application/json" and body {"result":"SUCCESS"} returns true.
                if(response.getInt("response_code") == HttpURLConnection.HTTP_OK){
                    if(response.getString("content_type").contains("json")){
                        JSONObject contentJson = new JSONObject(response.getString("response"));
                        // Any other result value returns false.
                        return contentJson.getString("result").equals("SUCCESS");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Adds the parse error's message to the dialog text.
                errorMessage = "User cannot be logged out! " + e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Closed first in both outcomes.
            progressDialog.cancel();
            if(result){
                startActivity(new Intent(context, LoginActivity.class));
                // Finishing removes this screen, so going back from LoginActivity does not return
                // to it.
                finish();
            } else {
                showError(errorMessage);
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the dialog is showing
            // before the request starts.
            progressDialog.setMessage("Logging out");
            progressDialog.show();
        }
    }
}
