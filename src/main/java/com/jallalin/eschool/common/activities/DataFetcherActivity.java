/*
 * Routes a signed-in user to the right home screen, syncing student data first when needed. It
 * reads the "fragment" and "user_type" extras, loads default notification settings into a
 * preference file named after the stored username, and hides the system UI once creation finishes.
 * User type 1 opens MainActivity straight away. User type 2 starts DataFetchTask. When that sync
 * succeeds it opens ParentsMainActivity. An auth error sends the user back to LoginActivity, and
 * any other error shows a dialog that closes this screen.
 */
package com.jallalin.eschool.common.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.eschool.R;
import com.jallalin.eschool.attendant.activities.MainActivity;
import com.jallalin.eschool.data.SchoolApi;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DataFetcherActivity extends AppCompatActivity {

    /**
     * userType picks the branch in onCreate and is passed to the sync call; fragmentExtra is
     * forwarded unchanged to whichever screen opens next.
     */
    private int userType, fragmentExtra;
    private View fullscreenContent;
    private Context context;

    /**
     * Hides the action bar and switches fullscreenContent to immersive-sticky fullscreen, so
     * fullscreenContent must already be assigned when this runs.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.hide();
            }
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    private final Handler handler = new Handler();

    private void scheduleHideSystemUi() {
        // Removing any pending copy before posting keeps at most one queued run of the runnable.
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.post(hideSystemUiRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_fetcher);

        Intent intent = getIntent();
        // Both extras default to 0; a user type other than 1 or 2 matches no case, so the activity
        // stays on its own layout and starts nothing.
        fragmentExtra = intent.getIntExtra("fragment", 0);
        userType = intent.getIntExtra("user_type", 0);

        context = DataFetcherActivity.this;
        SharedPreferences preferences = getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
        // Writes the defaults from pref_notification into a preference file named by the username
        // LoginActivity saved, or "" if none is stored; with readAgain false this happens only the
        // first time for that file.
        PreferenceManager.setDefaultValues(context, preferences.getString("username", ""), Context.MODE_PRIVATE, R.xml.pref_notification, false);
        fullscreenContent = findViewById(R.id.fullscreen_content);

        switch (userType) {
            case 1:
                startActivity(new Intent(context, MainActivity.class));
                break;
            case 2:
                DataFetchTask dataFetchTask = new DataFetchTask();
                dataFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // onPostCreate runs after onCreate has returned, so fullscreenContent has been found by
        // then.
        scheduleHideSystemUi();
    }

    private class DataFetchTask extends AsyncTask<Void, JSONObject, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Runs on a pool thread and reads the context and userType fields that onCreate set
            // before starting the task.
            return SchoolApi.syncStudents(context, userType);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            try {
                // The response must carry "error", plus "error_type" and "error_msg" when it is
                // true; a missing key throws JSONException, which is only printed, leaving this
                // screen as it is.
                if(jsonObject.getBoolean("error")) {
                    if(jsonObject.getString("error_type").equals("AUTH")) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("fragment", fragmentExtra);
                        startActivity(intent);
                        ((DataFetcherActivity) context).finish();
                    }
                    else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Opps!");
                        alertDialogBuilder.setMessage(jsonObject.getString("error_msg"));
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((DataFetcherActivity) context).finish();
                            }
                        });
                        alertDialogBuilder.create().show();
                    }
                }
                else {
                    // The task is started only for user type 2, so this test passes whenever the
                    // sync reports no error.
                    if(userType == 2) {
                        Intent intent = new Intent(context, ParentsMainActivity.class);
                        intent.putExtra("fragment", fragmentExtra);
                        startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
