/*
 * Runs a login screen with three modes stored in mode: 0 is password login, 1 is OTP login and 2
 * is password reset by OTP. switchMode decides which fields and buttons are visible. The sign-in,
 * generate-OTP and reset buttons call attemptLogin, requestOtp and resetPassword. Each of these
 * checks its fields, shows the progress spinner and starts an AsyncTask that calls SchoolApi off
 * the main thread. Each task's onPostExecute hides the spinner and turns the reply into field
 * errors, dialogs or a mode change. A successful login saves the username to shared preferences
 * and opens DataFetcherActivity with the returned user type and the incoming fragment extra.
 */
package com.jallalin.eschool.common.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.jallalin.eschool.R;
import com.jallalin.eschool.data.SchoolApi;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via user id and password or OTP, and password reset.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The OTP and new-password fields start hidden and are revealed only after an OTP request
     * succeeds.
     */
    private EditText userIdField, passwordField, otpField, newPasswordField, confirmPasswordField;
    TextView passwordLoginLink, otpLoginLink, forgotPasswordLink;
    private Button signInButton, passwordResetButton, generateOtpButton;
    SharedPreferences preferences;
    Context context;
    private View loginForm;
    private View progressView;
    /**
     * Non-null while a login is in flight; attemptLogin uses it to ignore repeated taps, and
     * onPostExecute and onCancelled clear it.
     */
    private LoginTask loginTask = null;
    /**
     * 0 = password login, 1 = OTP login, 2 = password reset; the background tasks also read it
     * when they run.
     */
    private int mode = 0;
    /**
     * Copied from the incoming intent and passed on to DataFetcherActivity after a successful
     * login.
     */
    int fragmentExtra;

    /**
     * Emptying as well as hiding keeps a stale OTP or password from carrying into another mode.
     */
    private void clearField(EditText editText) {
        editText.setText(null);
        editText.setVisibility(View.GONE);
    }

    /**
     * The form and the spinner swap visibility at once and then fade their alpha; each end
     * listener reapplies the same visibility, so the final state matches show when the fade
     * completes.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * A value outside 0–2 still stores mode and shows the user id field, but returns before
     * changing any other view.
     */
    private void switchMode(int requestedMode) {
        mode = requestedMode;
        userIdField.setVisibility(View.VISIBLE);

        switch (requestedMode) {
            case 0:
                otpLoginLink.setVisibility(View.VISIBLE);
                passwordField.setVisibility(View.VISIBLE);
                signInButton.setVisibility(View.VISIBLE);

                passwordLoginLink.setVisibility(View.GONE);

                clearField(otpField);
                clearField(newPasswordField);
                clearField(confirmPasswordField);
                generateOtpButton.setVisibility(View.GONE);
                break;
            case 1:
            // Modes 1 and 2 share one layout until an OTP is generated; OtpRequestTask then shows
            // either the sign-in button or the reset fields, depending on mode.
            case 2:
                generateOtpButton.setVisibility(View.VISIBLE);
                passwordLoginLink.setVisibility(View.VISIBLE);

                otpLoginLink.setVisibility(View.GONE);

                clearField(otpField);
                clearField(passwordField);
                clearField(newPasswordField);
                clearField(confirmPasswordField);
                signInButton.setVisibility(View.GONE);
                break;
            default:
                return;
        }
        // The reset button stays hidden in every mode until an OTP request succeeds in mode 2.
        passwordResetButton.setVisibility(View.GONE);
    }

    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        userIdField.setError(null);
        // Only the user id, password and OTP errors are reset, because only those fields are
        // checked below.
        passwordField.setError(null);
        otpField.setError(null);

        // Store values at the time of the login attempt.
        String userId = userIdField.getText().toString();
        String password = passwordField.getText().toString();
        String otp = otpField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only the first failing check is flagged: with an empty user id and an empty password,
        // only the user id shows an error. In mode 2 only the user id is checked.
        if (TextUtils.isEmpty(userId)) {
            userIdField.setError(getString(R.string.error_field_required));
            focusView = userIdField;
            cancel = true;
        }
        else if (mode == 0 && TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }
        else if (mode == 1 && TextUtils.isEmpty(otp)) {
            otpField.setError(getString(R.string.error_field_required));
            focusView = otpField;
            cancel = true;
        }

        if(cancel) {
            // focusView is non-null here, because every branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        }
        else {
            showProgress(true);
            loginTask = new LoginTask(userId, password, otp);
            // execute uses AsyncTask's serial executor, while the OTP and reset tasks below run on
            // the thread pool.
            loginTask.execute((Void) null);
        }
    }

    /**
     * Needs only the user id; the task sends the current mode along with it to
     * SchoolApi.generateOtp.
     */
    private void requestOtp() {
        userIdField.setError(null);
        String uid = userIdField.getText().toString();
        boolean cancel = false;

        if(TextUtils.isEmpty(uid)) {
            userIdField.setError(getString(R.string.error_field_required));
            cancel = true;
        }

        if(cancel) {
            userIdField.requestFocus();
        }
        else {
            showProgress(true);
            new OtpRequestTask(uid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void resetPassword() {
        userIdField.setError(null);
        otpField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);

        String uid = userIdField.getText().toString();
        String otp = otpField.getText().toString();
        String new_pass = newPasswordField.getText().toString();
        String confirm_pass = confirmPasswordField.getText().toString();
        View focusView = null;
        boolean cancel = false;

        // Fields are checked in on-screen order and only the first empty one is flagged.
        if(TextUtils.isEmpty(uid)) {
            userIdField.setError(getString(R.string.error_field_required));
            focusView = userIdField;
            cancel = true;
        }
        else if(TextUtils.isEmpty(otp)) {
            otpField.setError(getString(R.string.error_field_required));
            focusView = otpField;
            cancel = true;
        }
        else if(TextUtils.isEmpty(new_pass)) {
            newPasswordField.setError(getString(R.string.error_field_required));
            focusView = newPasswordField;
            cancel = true;
        }
        else if(TextUtils.isEmpty(confirm_pass)) {
            confirmPasswordField.setError(getString(R.string.error_field_required));
            focusView = confirmPasswordField;
            cancel = true;
        }
        // The mismatch test runs only once all four fields are filled; for example, "abc" and
        // "abd" put the mismatch error on the confirm field.
        if (!cancel && !new_pass.equals(confirm_pass)) {
            confirmPasswordField.setError(getString(R.string.error_password_mismatch));
            focusView = confirmPasswordField;
            cancel = true;
        }
        if(cancel) {
            focusView.requestFocus();
        }
        else {
            showProgress(true);
            new PasswordResetTask(uid, otp, new_pass, confirm_pass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        fragmentExtra = intent.getIntExtra("fragment", 0);

        // The activity itself is the context; the tasks use it for SchoolApi calls and for
        // dialogs.
        context = LoginActivity.this;
        // This is the same preference file that DataFetcherActivity reads "username" from;
        // LoginTask reads the CSRF token from it and writes the username after a successful login.
        preferences = context.getSharedPreferences("GeocrateSchool", Context.MODE_PRIVATE);

        userIdField = findViewById(R.id.user_id);
        passwordField = findViewById(R.id.password);
        otpField = findViewById(R.id.otp);
        newPasswordField = findViewById(R.id.new_password1);
        confirmPasswordField = findViewById(R.id.new_password2);

        passwordLoginLink = findViewById(R.id.password_login);
        // The three links only change mode; none of them starts a request.
        passwordLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMode(0);
            }
        });

        otpLoginLink = findViewById(R.id.otp_login);
        otpLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMode(1);
            }
        });

        forgotPasswordLink = findViewById(R.id.forgot_pass);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchMode(2);
            }
        });

        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        generateOtpButton = findViewById(R.id.generate_otp_button);
        generateOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOtp();
            }
        });

        passwordResetButton = findViewById(R.id.password_reset_button);
        passwordResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    private class OtpRequestTask extends AsyncTask<Void, JSONObject, JSONObject> {

        private String userId;

        OtpRequestTask(String uid) {
            userId = uid;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // mode is read when the background work runs, so the request uses the mode in effect
            // at that moment.
            return SchoolApi.generateOtp(context, mode, userId);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            showProgress(false);

            try {
                // A null reply only hides the spinner; no error is shown.
                if(jsonObject != null) {
                    if(!jsonObject.getBoolean("error")) {
                        otpField.setVisibility(View.VISIBLE);
                        // The confirmation message is shown through the field's error indicator so
                        // that it appears next to the OTP box.
                        otpField.setError("Login OTP generated. It's valid for 5 minutes.");
                        otpField.requestFocus();

                        // In mode 1 the sign-in button is revealed; otherwise the reset fields and
                        // button are. Hiding the generate button means a new OTP needs a mode
                        // switch, because switchMode shows the button again.
                        if (mode == 1) {
                            signInButton.setVisibility(View.VISIBLE);
                        }
                        else {
                            newPasswordField.setVisibility(View.VISIBLE);
                            confirmPasswordField.setVisibility(View.VISIBLE);
                            passwordResetButton.setVisibility(View.VISIBLE);
                        }
                        generateOtpButton.setVisibility(View.GONE);
                    }
                    else {
                        userIdField.setError(jsonObject.getString("error_msg"));
                        userIdField.requestFocus();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class PasswordResetTask extends AsyncTask<Void, JSONObject, JSONObject> {
        private String userId, otp, newPassword, confirmPassword;

        PasswordResetTask(String uid, String otp, String password, String cpassword) {
            this.userId = uid;
            this.otp = otp;
            this.newPassword = password;
            this.confirmPassword = cpassword;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return SchoolApi.resetPassword(context, userId, otp, newPassword, confirmPassword);
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            showProgress(false);

            try {
                if(jsonObject != null) {
                    if(!jsonObject.getBoolean("error")) {
                        // switchMode(0) returns the form to password login and clears the OTP and
                        // new-password fields before the success dialog; the dialog's OK button
                        // only dismisses it.
                        switchMode(0);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("Success!");
                        alertDialogBuilder.setMessage("Password changed successfully.");
                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        alertDialogBuilder.create().show();
                    }
                    else {
                        // The server's message goes on the confirm field, whichever input caused
                        // the failure.
                        confirmPasswordField.setError(jsonObject.getString("error_msg"));
                        confirmPasswordField.requestFocus();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground returns a result code: 0 success, 1 rejected credentials or OTP (or a reply
     * that could not be read), 2 unauthorized, -1 server unreachable, -2 no internet, or otherwise
     * the HTTP status itself.
     */
    private class LoginTask extends AsyncTask<Void, Void, Integer> {

        private final String username, password, otp;
        /**
         * Set only on success and read in onPostExecute to build the DataFetcherActivity intent.
         */
        private int userType = 0;
        /**
         * Replaced only when the HTTP status is neither OK, -100 nor -200.
         */
        private String errorMessage = "Unknown Error";

        LoginTask(String username, String password, String otp) {
            this.username = username;
            this.password = password;
            this.otp = otp;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            List<Pair<String, Object>> nameValuePairs = new ArrayList<>();
            // The CSRF token comes from preferences and is sent as an empty string if none is
            // stored.
            nameValuePairs.add(new Pair<>("csrfmiddlewaretoken", preferences.getString("csrftoken_value", "")));
            nameValuePairs.add(new Pair<>("username", username));
            String url;
            // Mode 0 posts the password to the login path; any other mode posts the OTP to the OTP
            // path.
            if(mode == 0) {
                nameValuePairs.add(new Pair<>("password", password));
                url = "/json/login/";
            }
            else {
                nameValuePairs.add(new Pair<>("otp", otp));
                url = "/json/otp/perform/1/";
            }
            nameValuePairs.add(new Pair<>("login", "Login"));

            JSONObject response = SchoolApi.sendRequest(context, "https://portal.example", url, "POST", nameValuePairs);
            try {
                int httpCode = response.getInt("response_code");
                if(httpCode == HttpURLConnection.HTTP_OK) {
                    String content_type = response.getString("content_type");
                    // A 200 reply whose content type lacks "json" skips this block and reaches the
                    // final return 1.
                    if (content_type.contains("json")) {
                        JSONObject jsonObject = new JSONObject(response.getString("response"));

                        if(mode == 0) {
                            // Password login reads the "login" string: SUCCESS gives 0, UNAUTH
                            // gives 2, and any other value gives 1.
                            if (jsonObject.getString("login").equals("SUCCESS")) {
                                userType = jsonObject.getInt("type");
                                return 0;
                            }
                            else if (jsonObject.getString("login").equals("UNAUTH")) {
                                return 2;
                            }
                            else {
                                return 1;
                            }
                        }
                        else {
                            // OTP login reads an "error" boolean instead of a "login" string.
                            if (!jsonObject.getBoolean("error")) {
                                userType = jsonObject.getInt("type");
                                return 0;
                            }
                            else {
                                return 1;
                            }
                        }
                    }
                }
                // -100: server unreachable, -200: no internet connection
                else if(httpCode == -100) {
                    return -1;
                }
                else if(httpCode == -200) {
                    return -2;
                }
                else {
                    // For example, status 500 with body "Server Error" sets errorMessage to "500:
                    // Server Error" and returns 500.
                    errorMessage = httpCode + ": " + response.getString("response");
                    return httpCode;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after a JSONException or a non-JSON 200 reply, so either case is reported as
            // rejected credentials.
            return 1;
        }

        @Override
        protected void onPostExecute(final Integer resultCode) {
            // Cleared first so that a new attempt is allowed whatever the outcome.
            loginTask = null;
            showProgress(false);
            String dialogueTitle = "";
            String dialogueMessage = "";
            boolean showErrorDialog = true;

            if (resultCode == 0) {
                // The saved username becomes the preference-file name used by DataFetcherActivity;
                // this screen is not finished, so it stays on the back stack.
                preferences.edit().putString("username", username).apply();
                Intent intent = new Intent(context, DataFetcherActivity.class);
                intent.putExtra("user_type", userType);
                intent.putExtra("fragment", fragmentExtra);
                startActivity(intent);
                showErrorDialog = false;
            } else {
                if(resultCode == 2) {
                    passwordField.setError(getString(R.string.error_unauthorized_access));
                    passwordField.requestFocus();
                    showErrorDialog = false;
                }
                else if (resultCode == 1) {
                    // Code 1 is reported on the field for the current mode: password in mode 0,
                    // OTP otherwise.
                    if (mode == 0) {
                        passwordField.setError(getString(R.string.error_incorrect_credentials));
                        passwordField.requestFocus();
                    }
                    else {
                        otpField.setError(getString(R.string.error_invalid_otp));
                        otpField.requestFocus();
                    }
                    showErrorDialog = false;
                }
                else if(resultCode == -1) {
                    dialogueTitle = "Connection Error!";
                    dialogueMessage = "Could not connect to server. It could be due to slow internet connection. Try closing and re-opening the app";
                }
                else if(resultCode == -2) {
                    dialogueTitle = "No Internet!";
                    dialogueMessage = "Not connected to internet. Please check your internet connection.";
                }
                else {
                    // Any other code, such as 500, puts errorMessage on the password field, even
                    // in OTP mode.
                    passwordField.setError(errorMessage);
                    passwordField.requestFocus();
                    showErrorDialog = false;
                }
            }

            // Only codes -1 and -2 reach the dialog; it cannot be dismissed, so the user must
            // choose Exit, which finishes this screen, or Try Again, which focuses the user id
            // field.
            if(showErrorDialog) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(dialogueTitle);
                alertDialogBuilder.setMessage(dialogueMessage);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                alertDialogBuilder.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        userIdField.requestFocus();
                    }
                });
                alertDialogBuilder.create().show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the task and hiding the spinner lets the user retry after a cancelled
            // login.
            loginTask = null;
            showProgress(false);
        }
    }
}
