/*
 * Lets the user pick a route, a stop on it and a board or deboard choice, then opens
 * MarkAttendanceActivity with those selections. onCreate wires the views and click listeners and
 * starts RouteLoadTask, whose onPostExecute parses the server's JSON into Route objects and picks
 * the route by itself when there is only one. The route and stop dialogs and the board/deboard
 * cards update the shared selection fields and the state field, and updateVisibility redraws the
 * screen from state alone. The options menu offers a confirmed logout through LogoutTask, which
 * returns to LoginActivity on success.
 */
package com.jallalin.eschool.attendant.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.RouteStop;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.google.android.gms.maps.model.LatLng;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * One route parsed by RouteLoadTask. The four window bounds are HH:MM:SS strings read by the
     * parse helpers, and isInTimeWindow multiplies zOffset by 60, so it counts minutes.
     */
    private class Route {
        int routeId;
        String number;
        String pickupStart;
        String pickupEnd;
        String dropStart;
        String dropEnd;
        int zOffset;

        ArrayList<RouteStop> stops;

        Route(int routeId, String number, String pickupStart, String pickupEnd, String dropStart, String dropEnd, int zOffset, ArrayList<RouteStop> stops) {
            this.routeId = routeId;
            this.number = number;
            this.pickupStart = pickupStart;
            this.pickupEnd = pickupEnd;
            this.dropStart = dropStart;
            this.dropEnd = dropEnd;
            this.zOffset = zOffset;
            this.stops = stops;
        }
    }

    /**
     * Stays null until RouteLoadTask sees a response whose error flag is false, so the empty and
     * error paths both show the no-route message.
     */
    private ArrayList<Route> routes;

    private CardView stopCard;
    private View choiceButtonsWrapper;
    private View errorWrapper;
    private ImageView errorImage;
    private TextView errorText;
    private ImageButton markButton;

    private TextView routeText;
    private TextView stopText;

    private Context context;
    private ProgressDialog progressDialog;

    /**
     * -1 means nothing chosen yet; showStopDialog returns early while selectedRouteIndex is
     * negative.
     */
    private int selectedRouteIndex = -1;
    private int selectedStopIndex = -1;
    /**
     * selectRoute sets this to 16384 inside the pickup window, 32768 inside the drop window, or -1
     * outside both. The board and deboard cards set attendanceSubtype to 1 or 2.
     */
    private long attendanceType = -1L;
    private int attendanceSubtype = -1;

    // 1: out of time, 2: route chosen, 3: stop chosen, 4: board/deboard chosen
    private int state = 0;

    /**
     * Example of the shift: with zOffset 330 the shift is 0 and the device clock is used as is.
     * With zOffset 0 a device time of 02:00:00 (7200) becomes -12600, and adding 86400 before the
     * modulo keeps it in range as 73800 (20:30:00).
     */
    private boolean isInTimeWindow(String start, String end, int zOffset) {
        Calendar calendar = Calendar.getInstance();
        // Seconds of day, shifted from +05:30 (19800 s) to the route's offset given in minutes
        int currentSeconds = (calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND) + (zOffset*60-19800) + 86400)%86400;

        // Example: start "22:00:00" gives 79200 and end "02:00:00" gives 7200. Since start > end,
        // 23:30:00 (84600) and 01:00:00 (3600) are inside the window and 12:00:00 (43200) is not.
        int startSeconds = parseHours(start) * 3600 + parseMinutes(start) * 60 + parseSeconds(start);
        int endSeconds = parseHours(end) * 3600 + parseMinutes(end) * 60 + parseSeconds(end);
        // Times compare as seconds of day. When start is not after end, the window is start..end
        // inclusive. For start > end the window crosses midnight: at or after start, or at or
        // before end.
        return (startSeconds <= endSeconds && startSeconds <= currentSeconds && currentSeconds <= endSeconds) || (startSeconds > endSeconds && (currentSeconds >= startSeconds || currentSeconds <= endSeconds));
    }

    /**
     * The three helpers assume the fixed HH:MM:SS layout, reading characters 0-1, 3-4 and 6-7. A
     * shorter string throws StringIndexOutOfBoundsException and non-digits throw
     * NumberFormatException.
     */
    int parseHours(String string){
        return Integer.parseInt(string.substring(0, 2));
    }

    int parseMinutes(String string){
        return Integer.parseInt(string.substring(3, 5));
    }

    int parseSeconds(String string){
        return Integer.parseInt(string.substring(6, 8));
    }

    private void selectRoute(int index){
        Route route = routes.get(index);
        selectedRouteIndex = index;
        routeText.setText(route.number);
        // Pickup is tested before drop, so when the two windows overlap the pickup code wins.
        // Outside both, the type and subtype are reset and state 1 shows the out-of-time message.
        if(isInTimeWindow(route.pickupStart, route.pickupEnd, route.zOffset)){
            attendanceType = 16384L;
            state = 2;
        } else if (isInTimeWindow(route.dropStart, route.dropEnd, route.zOffset)){
            attendanceType = 32768L;
            state = 2;
        } else {
            attendanceType = -1L;
            attendanceSubtype = -1;
            state = 1;
        }
        updateVisibility();
    }

    /**
     * Every section is hidden first, so each state shows exactly the sections its case turns back
     * on.
     */
    private void updateVisibility(){
        stopCard.setVisibility(View.GONE);
        choiceButtonsWrapper.setVisibility(View.GONE);
        errorWrapper.setVisibility(View.GONE);
        markButton.setVisibility(View.GONE);

        switch (state){
            case 1:
                errorImage.setImageResource(R.drawable.ic_out_of_time);
                errorText.setText(R.string.no_route_time);
                errorWrapper.setVisibility(View.VISIBLE);
                break;
            // These cases fall through on purpose: 4 shows the mark button plus everything 3
            // shows, 3 adds the choice buttons to the stop card that 2 shows, and state 0 leaves
            // everything hidden.
            case 4:
                markButton.setVisibility(View.VISIBLE);
            case 3:
                choiceButtonsWrapper.setVisibility(View.VISIBLE);
            case 2:
                stopCard.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    /**
     * Items are listed in the same order as routes, so the clicked position is passed straight to
     * selectRoute as an index.
     */
    private void showRouteDialog(){
        String[] routeNumbers = new String[routes.size()];
        for (int i=0; i<routes.size(); i++){
            routeNumbers[i] = routes.get(i).number;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Select Route");
        alertDialogBuilder.setItems(routeNumbers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectRoute(which);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.create().show();
    }

    /**
     * Nothing happens until a route has been chosen, since the stop list comes from the selected
     * route.
     */
    private void showStopDialog(){
        if(selectedRouteIndex < 0) {
            return;
        }
        Route route = routes.get(selectedRouteIndex);
        String[] stopNames = new String[route.stops.size()];
        for (int i=0; i<route.stops.size(); i++){
            stopNames[i] = route.stops.get(i).name;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Select Stop");
        // The clicked position indexes both stopNames and route.stops, which are built in the same
        // order.
        alertDialogBuilder.setItems(stopNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedStopIndex = which;
                stopText.setText(stopNames[which]);
                state = 3;
                updateVisibility();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.create().show();
    }

    /**
     * doInBackground runs the network call off the main thread. onPostExecute runs on the UI
     * thread, so it may touch views and the routes list.
     */
    private class RouteLoadTask extends AsyncTask<Void, JSONObject, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return SchoolApi.getRoutesStops(context);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            // routes is created before the loop, so a JSONException partway through leaves the
            // routes parsed so far in place, and the check below still uses them.
            try {
                if (!response.getBoolean("error")) {
                    JSONArray routesJson = response.getJSONArray("data");
                    routes = new ArrayList<>();

                    for (int i=0; i<routesJson.length(); i++){
                        JSONObject routeJson = routesJson.getJSONObject(i);

                        JSONArray stopsJson = routeJson.getJSONArray("stops");
                        ArrayList<RouteStop> routeStops = new ArrayList<>();

                        for (int j=0; j<stopsJson.length(); j++){
                            JSONObject stopJson = stopsJson.getJSONObject(j);
                            JSONObject centerJson = stopJson.getJSONObject("center");

                            // Each stop needs fenceId, fenceName, a center object with lat and
                            // lng, and radius. Any missing key throws and ends parsing.
                            RouteStop routeStop = new RouteStop(stopJson.getInt("fenceId"), stopJson.getString("fenceName"), new LatLng(centerJson.getDouble("lat"), centerJson.getDouble("lng")), stopJson.getDouble("radius"));
                            routeStops.add(routeStop);
                        }

                        Route route = new Route(routeJson.getInt("id"), routeJson.getString("number"), routeJson.getString("pickup_start"), routeJson.getString("pickup_end"), routeJson.getString("drop_start"), routeJson.getString("drop_end"), routeJson.getInt("z_offset"), routeStops);
                        routes.add(route);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // With exactly one route it is selected at once, so the time-window check runs without
            // a dialog. With several, nothing is selected until the user picks one.
            if(routes != null && routes.size() > 0){
                errorWrapper.setVisibility(View.GONE);
                findViewById(R.id.attendant_selection_wrapper).setVisibility(View.VISIBLE);

                if(routes.size() == 1) {
                    selectRoute(0);
                }

            } else {
                errorImage.setImageResource(R.drawable.ic_idle_person);
                errorText.setText(R.string.attendant_no_route_text);
                errorWrapper.setVisibility(View.VISIBLE);
                findViewById(R.id.attendant_selection_wrapper).setVisibility(View.GONE);
            }

            // The dialog shown in onCreate is closed on every path, including after a parse error.
            progressDialog.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attendant_activity_main);

        // Kept so anonymous listeners and the inner task classes can build dialogs and intents
        // with this activity.
        context = this;
        progressDialog = new ProgressDialog(context);

        findViewById(R.id.attendant_select_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRouteDialog();
            }
        });

        routeText = findViewById(R.id.attendant_select_route_text);
        stopText = findViewById(R.id.attendant_select_stop_text);

        findViewById(R.id.attendant_select_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStopDialog();
            }
        });

        // This is the same view whose click opens the stop dialog, so hiding it in states 0 and 1
        // also blocks stop selection.
        stopCard = findViewById(R.id.attendant_select_stop);
        choiceButtonsWrapper = findViewById(R.id.attendant_choice_bu_wrapper);
        errorWrapper = findViewById(R.id.attendant_error_wrapper);
        errorImage = findViewById(R.id.attendant_error_image);
        errorText = findViewById(R.id.attendant_error_text);

        markButton = findViewById(R.id.attendant_mark_button);
        // updateVisibility shows this button only in state 4, when the selected indexes below are
        // used to look up the route and stop.
        markButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MarkAttendanceActivity.class);
                Route route = routes.get(selectedRouteIndex);
                RouteStop stop = route.stops.get(selectedStopIndex);

                // The type is passed as a long and the subtype as an int, matching the field
                // types.
                intent.putExtra("attendance_type", attendanceType);
                intent.putExtra("attendance_subtype", attendanceSubtype);
                intent.putExtra("route_id", route.routeId);
                intent.putExtra("route_number", route.number);
                intent.putExtra("stop_id", stop.fenceId);
                intent.putExtra("stop_name", stop.name);

                startActivity(intent);
            }
        });

        final CardView boardCard = findViewById(R.id.attendant_choice_board);
        final CardView deboardCard = findViewById(R.id.attendant_choice_deboard);

        boardCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen card turns green and the other goes back to white, so only one choice
                // looks selected. Board sets subtype 1.
                boardCard.setCardBackgroundColor(Color.GREEN);
                deboardCard.setCardBackgroundColor(Color.WHITE);
                attendanceSubtype = 1;
                state = 4;
                updateVisibility();
            }
        });

        deboardCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deboard mirrors board but sets subtype 2.
                deboardCard.setCardBackgroundColor(Color.GREEN);
                boardCard.setCardBackgroundColor(Color.WHITE);
                attendanceSubtype = 2;
                state = 4;
                updateVisibility();
            }
        });

        // Shown before the task starts and cancelled in RouteLoadTask.onPostExecute.
        progressDialog.setMessage("Initializing");
        progressDialog.show();

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        new RouteLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attendant_menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout runs only after the user confirms with Yes. Choosing No just closes the dialog.
        if (item.getItemId() == R.id.action_attendant_logout) {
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
     * Keeps its own non-cancelable progress dialog, separate from the activity's field of the same
     * name.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog;
        String errorMessage = null;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The returned object holds response_code, content_type and the body as the string
            // under response.
            JSONObject response = SchoolApi.sendRequest(context, "https://school.example", "/json/logout/", "GET", null);

            try {
                if(response.getInt("response_code") == HttpURLConnection.HTTP_OK){
                    if(response.getString("content_type").contains("json")){
                        JSONObject contentJson = new JSONObject(response.getString("response"));

                        // Gives true only for HTTP 200, a content type containing "json" and a
                        // result of "SUCCESS". Every other outcome falls through to false.
                        return contentJson.getString("result").equals("SUCCESS");
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                // errorMessage is set only here. A non-200 code, a non-JSON body or a result other
                // than "SUCCESS" leaves it null.
                errorMessage = "User cannot be logged out! " + e.getMessage();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if(result){
                // finish() removes this activity, so going back from the login screen does not
                // return here.
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Error");
                alertDialogBuilder.setMessage(errorMessage);
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.create().show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Logging out");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
