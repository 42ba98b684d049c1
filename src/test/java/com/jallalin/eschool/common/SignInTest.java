/*
 * Drives the sign-in screens end to end against a SchoolServer that setUp starts and tearDown
 * stops around every test, building each activity with Robolectric from the intent the previous
 * one started. Tests type into LoginActivity's fields through enter. They then either read a field
 * error at once or, for checks that need the server's reply, clear the error and poll for a new
 * one with errorAfter. Every helper reads the login field, so a test must assign it first. A
 * successful sign-in is judged by the DataFetcherActivity intent and its user_type extra: 2 for
 * the parent account and 1 for the attendant.
 */
package com.jallalin.eschool.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.attendant.activities.MainActivity;
import com.jallalin.eschool.common.activities.DataFetcherActivity;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.common.activities.StartActivity;
import com.jallalin.eschool.parent.activities.ParentsMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.CookieHandler;
import java.net.CookieManager;

import schoolserver.SchoolServer;

/** The launch and sign-in jobs: password, OTP, password reset and the saved session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SchoolServer server;
    /**
     * The activity the helpers read views from; until a test assigns it, any helper call throws
     * NullPointerException.
     */
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EditText field(int id) {
        return login.findViewById(id);
    }

    /**
     * Null when the field shows no error, otherwise the error as a String, so it can be compared
     * directly with getString results.
     */
    private String error(int id) {
        CharSequence error = field(id).getError();
        return error == null ? null : error.toString();
    }

    /** Types into the fields (id, text, id, text ...) and clicks the button. */
    private void enter(int button, Object... fields) {
        // Reads the varargs two at a time, so the array must have even length: an odd count throws
        // ArrayIndexOutOfBoundsException, and a non-Integer id or non-String text throws
        // ClassCastException. With no pairs, as in enter(R.id.generate_otp_button), it only
        // clicks.
        for (int i = 0; i < fields.length; i += 2) {
            field((Integer) fields[i]).setText((String) fields[i + 1]);
        }
        login.findViewById(button).performClick();
    }

    /** Clicks the button and waits until the field shows an error. */
    private String errorAfter(int button, int errorField) {
        // Clearing first matters: an error left from an earlier attempt would satisfy the wait at
        // once and return stale text.
        field(errorField).setError(null);
        login.findViewById(button).performClick();
        // These clicks set the error only after the server answers, so the error cannot be read
        // right after performClick.
        TestSupport.waitFor(() -> field(errorField).getError() != null);
        return error(errorField);
    }

    private boolean shown(int id) {
        return login.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Compares class names through the intent's component; an intent without a component throws
     * NullPointerException here.
     */
    private static void assertStarts(Class<? extends Activity> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** StartActivity from the launcher intent, with its permissions granted; returns what it opens. */
    private static Intent launch() {
        // Granting these up front lets StartActivity go past its permission request;
        // StartAndFetchBranchesTest covers the launch where nothing is granted.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // setup runs create, start and resume; waitForNext returns the intent StartActivity starts
        // once its checks are done.
        return TestSupport.waitForNext(Robolectric.buildActivity(StartActivity.class, launcher).setup().get());
    }

    /** The parent signs in from the screen a signed-out launch opens; a relaunch skips login. */
    @Test
    public void parentSignsInAndRelaunchRestoresSession() {
        Intent toLogin = launch();
        assertStarts(LoginActivity.class, toLogin);
        // Built from the received intent, so LoginActivity gets whatever extras StartActivity put
        // on it.
        login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        enter(R.id.sign_in_button, R.id.user_id, "parent", R.id.password, "parent123");
        Intent toFetcher = TestSupport.waitForNext(login);
        assertStarts(DataFetcherActivity.class, toFetcher);
        // 0 is the default, so a missing extra fails here as well as a wrong user type.
        assertEquals(2, toFetcher.getIntExtra("user_type", 0));
        assertEquals("parent", TestSupport.app().getSharedPreferences("GeocrateSchool", 0)
                .getString("username", null));
        DataFetcherActivity fetcher = Robolectric.buildActivity(DataFetcherActivity.class, toFetcher)
                .setup().get();
        assertStarts(ParentsMainActivity.class, TestSupport.waitForNext(fetcher));

        // A new process starts with an empty cookie store; StartActivity restores the saved cookies.
        CookieHandler.setDefault(new CookieManager());
        // Same launch as before, but with a session now saved it skips LoginActivity and opens
        // DataFetcherActivity for the parent.
        Intent relaunch = launch();
        assertStarts(DataFetcherActivity.class, relaunch);
        assertEquals(2, relaunch.getIntExtra("user_type", 0));
    }

    /** Empty fields, a wrong password and the UNAUTH account show errors; then the attendant signs in. */
    @Test
    public void passwordErrorsThenAttendantSignsIn() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String required = login.getString(R.string.error_field_required);

        // Only the password is set, so the empty user id is flagged; no server reply is involved,
        // so the error is read at once.
        enter(R.id.sign_in_button, R.id.password, "attendant123");
        assertEquals(required, error(R.id.user_id));
        // Once the user id is filled its error is cleared, and the empty password gets the
        // required error instead.
        enter(R.id.sign_in_button, R.id.user_id, "attendant", R.id.password, "");
        assertNull(error(R.id.user_id));
        assertEquals(required, error(R.id.password));

        // A non-empty wrong password is sent to the server, so its error arrives later and is read
        // through errorAfter.
        field(R.id.password).setText("wrong");
        assertEquals(login.getString(R.string.error_incorrect_credentials),
                errorAfter(R.id.sign_in_button, R.id.password));
        field(R.id.user_id).setText("admin");
        field(R.id.password).setText("admin123");
        // A correct password for the admin account still gets a different error from the
        // wrong-password case above.
        assertEquals(login.getString(R.string.error_unauthorized_access),
                errorAfter(R.id.sign_in_button, R.id.password));
        // Neither failed attempt started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        enter(R.id.sign_in_button, R.id.user_id, "attendant", R.id.password, "attendant123");
        Intent toFetcher = TestSupport.waitForNext(login);
        assertEquals(1, toFetcher.getIntExtra("user_type", 0));
        DataFetcherActivity fetcher = Robolectric.buildActivity(DataFetcherActivity.class, toFetcher)
                .setup().get();
        // The attendant's fetch ends at the attendant MainActivity rather than
        // ParentsMainActivity.
        assertStarts(MainActivity.class, TestSupport.waitForNext(fetcher));
    }

    /** OTP sign-in: the OTP is generated for the typed user, a wrong one is refused, the sent one signs in. */
    @Test
    public void otpSignIn() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Text left in the password field must be cleared when the screen switches to OTP mode.
        field(R.id.password).setText("left over");
        login.findViewById(R.id.otp_login).performClick();
        assertFalse(shown(R.id.password));
        assertEquals("", field(R.id.password).getText().toString());
        assertFalse(shown(R.id.sign_in_button));
        assertTrue(shown(R.id.generate_otp_button));

        // An empty user id is flagged locally, before any OTP request is sent.
        enter(R.id.generate_otp_button);
        assertEquals(login.getString(R.string.error_field_required), error(R.id.user_id));
        field(R.id.user_id).setText("newparent");
        // newparent has no registered mobile number, so the server refuses and stores no OTP for
        // that account.
        assertEquals("No mobile number is registered for this account",
                errorAfter(R.id.generate_otp_button, R.id.user_id));
        assertNull(server.lastOtp("newparent"));

        field(R.id.user_id).setText("parent");
        // Success is awaited through an error the screen sets on the otp field; its text is not
        // checked, only that the OTP was generated.
        errorAfter(R.id.generate_otp_button, R.id.otp);
        String otp = server.lastOtp("parent");
        // The first logged SMS carries the generated OTP, tying the code to the user that was
        // typed.
        assertTrue(server.smsLog().get(0).contains("login OTP is " + otp));
        assertTrue(shown(R.id.otp));
        assertTrue(shown(R.id.sign_in_button));
        assertFalse(shown(R.id.generate_otp_button));
        // new_password1 belongs to the reset flow and stays hidden during OTP sign-in.
        assertFalse(shown(R.id.new_password1));

        enter(R.id.sign_in_button, R.id.otp, "");
        assertEquals(login.getString(R.string.error_field_required), error(R.id.otp));
        // Picks a six-digit code certain to differ from the real one: 111111 only when the real
        // OTP is 000000, otherwise 000000.
        field(R.id.otp).setText(otp.equals("000000") ? "111111" : "000000");
        assertEquals(login.getString(R.string.error_invalid_otp), errorAfter(R.id.sign_in_button, R.id.otp));

        enter(R.id.sign_in_button, R.id.otp, otp);
        Intent toFetcher = TestSupport.waitForNext(login);
        assertStarts(DataFetcherActivity.class, toFetcher);
        assertEquals(2, toFetcher.getIntExtra("user_type", 0));
        // Exactly one session exists on the server after the OTP sign-in.
        assertEquals(1, server.sessionUsers().size());
    }

    /** Password reset by OTP: mismatch and a wrong OTP are refused; the new password then signs in. */
    @Test
    public void passwordResetByOtpThenSignIn() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // forgot_pass switches the screen to reset mode, where generate_otp_button asks for a
        // password reset OTP instead of a login OTP.
        login.findViewById(R.id.forgot_pass).performClick();
        field(R.id.user_id).setText("parent");
        errorAfter(R.id.generate_otp_button, R.id.otp);
        String otp = server.lastOtp("parent");
        assertTrue(server.smsLog().get(0).contains("password reset OTP is " + otp));
        assertTrue(shown(R.id.new_password1));
        assertTrue(shown(R.id.password_reset_button));
        assertFalse(shown(R.id.sign_in_button));

        // Mismatched new passwords are flagged on new_password2 before any request is made.
        enter(R.id.password_reset_button, R.id.otp, otp, R.id.new_password1, "fresh456",
                R.id.new_password2, "fresh457");
        assertEquals(login.getString(R.string.error_password_mismatch), error(R.id.new_password2));
        field(R.id.otp).setText(otp.equals("000000") ? "111111" : "000000");
        field(R.id.new_password2).setText("fresh456");
        // The server's refusal of the wrong OTP shows on new_password2 rather than on otp, and the
        // old password still works.
        assertEquals("Invalid OTP", errorAfter(R.id.password_reset_button, R.id.new_password2));
        assertTrue(server.checkPassword("parent", "parent123"));

        field(R.id.otp).setText(otp);
        // Every field already holds valid values, so no pairs are passed and the call only clicks.
        enter(R.id.password_reset_button);
        // Success is shown in a dialog rather than as a field error.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Password changed successfully.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(server.checkPassword("parent", "fresh456"));
        // After the reset the screen is back in password mode, with the new-password fields
        // emptied.
        assertTrue(shown(R.id.password));
        assertFalse(shown(R.id.otp));
        assertEquals("", field(R.id.new_password1).getText().toString());

        dialog.dismiss();
        // The user id field still holds parent, so only the new password is typed.
        enter(R.id.sign_in_button, R.id.password, "fresh456");
        Intent toFetcher = TestSupport.waitForNext(login);
        assertStarts(DataFetcherActivity.class, toFetcher);
        assertEquals(2, toFetcher.getIntExtra("user_type", 0));
    }
}
