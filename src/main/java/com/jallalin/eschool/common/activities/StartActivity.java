/*
 * Runs the app's startup sequence, then hands off to either DataFetcherActivity or LoginActivity.
 * onPostCreate posts a runnable that makes the screen fullscreen and then asks for any missing
 * runtime permissions. Once permissions are settled, the code checks for an immediate Play in-app
 * update. If an update is offered, onActivityResult handles its outcome. Every path that does not
 * loop back ends in LoginCheckTask, which asks the server whether the restored cookie session is
 * still logged in. The startFragment value read in onCreate is forwarded to whichever activity
 * comes next.
 */
package com.jallalin.eschool.common.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.CookiePersistence;
import com.jallalin.eschool.data.SchoolApi;
import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    private AppUpdateManager appUpdateManager;
    private Context context;
    private SharedPreferences prefs;
    private int startFragment;  // What fragment activity should launch.
    private View fullscreenView;
    private View rootView;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Hides the action bar and sets the immersive flags before requesting permissions, so the
     * permission dialogs appear over the fullscreen layout.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) { actionBar.hide(); }
            fullscreenView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
            requestRequiredPermissions();
        }
    };
    /**
     * Holds the running login check and is reset to null in onPostExecute and onCancelled.
     */
    private LoginCheckTask loadTask = null;

    /**
     * Only permissions not yet granted are requested. If any are missing, this returns and
     * onRequestPermissionsResult continues the chain. If none are missing, or the device is below
     * Marshmallow, it moves straight on to the update check.
     */
    private void requestRequiredPermissions () {
        // Runtime permissions needed only in Marshmallow and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList <String> permissions = new ArrayList <>();
            if (checkSelfPermission(android.Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) permissions.add(android.Manifest.permission.INTERNET);
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) permissions.add(android.Manifest.permission.READ_PHONE_STATE);
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissions.size() > 0) {
                String[] permArray = new String[permissions.size()];
                permissions.toArray(permArray);
                // Request code 999 is what onRequestPermissionsResult matches on.
                requestPermissions(permArray, 999);
                return;
            }
        }
        startUpdateCheck();
    }

    /**
     * Below Lollipop the update check is skipped and the login check starts at once. Otherwise an
     * update flow starts only when both conditions hold, and every other outcome starts the login
     * check.
     */
    private void startUpdateCheck () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new app.tasks.SuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    // 2: an update is available, 1: immediate update type
                    if (appUpdateInfo.updateAvailability() == 2 &&
                        appUpdateInfo.isUpdateTypeAllowed(1)) {
                        try {
                            // Request code 82233257 routes the update result back to
                            // onActivityResult.
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, (Activity) context, 82233257);
                        } catch (IntentSender.SendIntentException e) {
                            // An update flow that cannot start goes on to the login check, as a failed update does.
                            e.printStackTrace();
                            loadTask = new LoginCheckTask();
                            loadTask.execute((Void) null);
                        }
                    } else {
                        loadTask = new LoginCheckTask();
                        loadTask.execute((Void) null);
                    }
                }
            });
        } else {
            loadTask = new LoginCheckTask();
            loadTask.execute((Void) null);
        }
    }

    /**
     * Removing the pending runnable before posting keeps at most one hide pass queued.
     */
    private void scheduleHideSystemUi() {
        handler.removeCallbacks(hideUiRunnable);
        handler.post(hideUiRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three outcomes are handled. A failure shows a message and continues to login. A cancel
        // shows a message and re-runs startUpdateCheck, which prompts again while the update is
        // still offered. Success continues to login.
        if (requestCode == 82233257) {
            if (resultCode != RESULT_OK) {
                if (resultCode != RESULT_CANCELED) {
                    Snackbar.make(rootView, "Update failed!", Snackbar.LENGTH_LONG).show();
                    loadTask = new LoginCheckTask();
                    loadTask.execute((Void) null);
                } else {
                    Snackbar.make(rootView, "Update cancelled!", Snackbar.LENGTH_LONG).show();
                    startUpdateCheck();
                }
            } else {
                Snackbar.make(rootView, "Update completed!", Snackbar.LENGTH_LONG).show();
                loadTask = new LoginCheckTask();
                loadTask.execute((Void) null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Defaults to 0 when the launching intent carries no "fragment" extra.
        startFragment = getIntent().getIntExtra("fragment", 0);
        context = this;
        // This app-wide preferences file is what LoginCheckTask passes to
        // CookiePersistence.restoreCookies.
        prefs = getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);
        fullscreenView = findViewById(R.id.fullscreen_content);
        rootView = findViewById(R.id.activity_start_root);
        // Created in onCreate, which always runs before onResume, so onResume can use it.
        appUpdateManager = AppUpdateManagerFactory.create(context);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Starts the startup chain once the view hierarchy exists, because hideUiRunnable touches
        // fullscreenView.
        scheduleHideSystemUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied entry is enough to show the dialog. The dialog cannot be cancelled, and
        // its OK button finishes the activity, so startup stops there. An empty grantResults array
        // leaves allGranted true and goes on to the update check.
        if (requestCode == 999) {
            boolean allGranted = true;
            for (int result : grantResults) { if (result != PackageManager.PERMISSION_GRANTED) allGranted = false; }
            if (!allGranted) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Permission not granted!");
                alert.setMessage("Please grant all the permissions to the app in order to work it properly.");
                alert.setCancelable(false);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((StartActivity) context).finish();
                    }
                });
                alert.create().show();
            } else startUpdateCheck();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Checks that the update is not stalled during 'onResume()'.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new app.tasks.SuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // On each resume, an availability of 3 restarts the immediate flow with the same
                // request code, so its result still reaches onActivityResult.
                if (appUpdateInfo.updateAvailability() == 3) {
                    try { appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1,
                            (Activity) context, 82233257); }
                    catch (IntentSender.SendIntentException e) { e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Decides between the two follow-up screens from the server's login endpoint. userType stays 0
     * unless the server reports a successful login.
     */
    private class LoginCheckTask extends AsyncTask<Void, Void, Boolean> {

        private int userType = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread, so the cookies are restored before doInBackground sends its
            // request.
            CookiePersistence.restoreCookies(prefs);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject getResult = SchoolApi.sendRequest(context, "https://server.example", "/json/login/",
                                                         "GET", null);
            try {
                // The result counts as logged in only if the status is 200, the content type
                // contains "json", and the body's "login" field equals "SUCCESS". For example, a
                // 200 HTML page returns false. A missing field throws JSONException, which also
                // leads to false.
                if (getResult.getInt("response_code") == HttpURLConnection.HTTP_OK &&
                    getResult.getString("content_type").contains("json")) {
                    // The body arrives as a string under "response" and is parsed a second time
                    // here.
                    JSONObject response = new JSONObject(getResult.getString("response"));
                    if (response.getString("login").equals("SUCCESS")) {
                        userType = response.getInt("type");
                        return true;
                    }
                }
            } catch (JSONException e) { e.printStackTrace(); }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loadTask = null;
            Intent intent;
            if (result) intent = new Intent(context, DataFetcherActivity.class);
            else intent = new Intent(context, LoginActivity.class);
            // Both extras are always forwarded; user_type is 0 when the login check failed.
            intent.putExtra("fragment", startFragment);
            intent.putExtra("user_type", userType);
            startActivity(intent);
            // Finishing removes this activity from the back stack, so Back does not return to the
            // start screen.
            finish();
        }

        @Override
        protected void onCancelled() {
            loadTask = null;
        }
    }
}
