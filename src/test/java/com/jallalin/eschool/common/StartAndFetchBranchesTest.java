/*
 * Covers the StartActivity and DataFetcherActivity branches that a normal sign-in does not reach,
 * each test running against a SchoolServer started before it and stopped after it.
 * startWithoutPermissions builds StartActivity with nothing granted, so it stops at its permission
 * request. The tests then hand it a permission result or an update result directly and check that
 * it either closes through a dialog or moves on to LoginActivity. signInIntent signs in through
 * LoginActivity to get a real DataFetcherActivity intent. The last test replays that intent after
 * the server's sessions expire, and again for an account with no linked student.
 */
package com.jallalin.eschool.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.jallalin.eschool.R;
import com.jallalin.eschool.TestSupport;
import com.jallalin.eschool.common.activities.DataFetcherActivity;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.common.activities.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import app.tasks.Task;
import app.tasks.Tasks;
import schoolserver.SchoolServer;

/** StartActivity's permission and update branches, DataFetcherActivity's error branches. */
@RunWith(RobolectricTestRunner.class)
public class StartAndFetchBranchesTest {

    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deniedPermissionShowsDialogAndOkClosesTheApp() {
        StartActivity start = startWithoutPermissions();
        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // The result below must be delivered with the same request code StartActivity asked with.
        assertEquals(999, request.requestCode);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the last
        // permission is denied.
        int[] results = new int[request.requestedPermissions.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;
        start.onRequestPermissionsResult(999, request.requestedPermissions, results);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permission not granted!", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        // OK on the dialog closes the app; idling the main looper lets the click's posted work run
        // before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
        // Closing the app starts no other activity.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void updateResultsGoOnToTheLoginCheck() {
        // Each result code pairs with the snackbar text at the same index.
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_FIRST_USER, Activity.RESULT_CANCELED};
        String[] snackbars = {"Update completed!", "Update failed!", "Update cancelled!"};
        for (int i = 0; i < codes.length; i++) {
            // A fresh StartActivity for each code, still waiting at its permission request with
            // nothing started yet.
            StartActivity start = startWithoutPermissions();
            assertNull(shadowOf(start).peekNextStartedActivity());
            // Delivers a result for StartActivity's update request code, as if the update screen
            // had returned with this code.
            shadowOf(start).callOnActivityResult(82233257, codes[i], null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(snackbars[i], text(start.findViewById(com.google.android.material.R.id.snackbar_text)));
            // Let it time out: Material holds a snackbar queued behind a shown one only weakly, so the
            // next one could be collected before it shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // Whatever the update result was, StartActivity then opens LoginActivity and finishes.
            Intent next = TestSupport.waitForNext(start);
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(start.isFinishing());
        }
    }

    @Test
    public void anUpdateFlowThatCannotStartGoesOnToTheLoginCheck() throws Exception {
        StartActivity start = startWithoutPermissions();
        // The store offers an immediate update, but its flow cannot be started
        Field manager = StartActivity.class.getDeclaredField("appUpdateManager");
        manager.setAccessible(true);
        manager.set(start, new AppUpdateManager() {
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Tasks.forResult(new AppUpdateInfo(2, 1));
            }

            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode)
                    throws IntentSender.SendIntentException {
                // Throwing here makes StartActivity handle an update flow that cannot be launched.
                throw new IntentSender.SendIntentException("no update flow");
            }
        });
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        // An all-zero result array grants every requested permission, so StartActivity carries on
        // to the update check that uses the swapped manager.
        start.onRequestPermissionsResult(999, asked, new int[asked.length]);
        assertEquals(LoginActivity.class.getName(), TestSupport.waitForNext(start).getComponent().getClassName());
    }

    @Test
    public void dataFetcherSendsExpiredSessionToLoginAndShowsOtherErrors() {
        // Fragment 3 goes in with the sign-in and is expected back as the fragment extra on the
        // LoginActivity intent the fetcher starts.
        Intent fetch = signInIntent("parent", "parent123", 3);
        // Expiring after sign-in leaves the fetch intent intact while its session is gone on the
        // server.
        server.expireSessions();
        DataFetcherActivity fetcher = Robolectric.buildActivity(DataFetcherActivity.class, fetch).setup().get();
        Intent login = TestSupport.waitForNext(fetcher);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(3, login.getIntExtra("fragment", 0));
        assertTrue(fetcher.isFinishing());

        // newparent signs in but has no linked student, so the fetch shows an error dialog instead
        // of moving on.
        fetch = signInIntent("newparent", "newparent123", 0);
        DataFetcherActivity failed = Robolectric.buildActivity(DataFetcherActivity.class, fetch).setup().get();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Opps!", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals("No student is linked to this account", text(dialog.findViewById(android.R.id.message)));
        // OK on that dialog finishes the fetcher without starting any other screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.isFinishing());
        assertNull(shadowOf(failed).getNextStartedActivity());
    }

    /** The launcher start with no permission granted: it asks for them and waits. */
    private static StartActivity startWithoutPermissions() {
        Intent launcher = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Idles so the permission request has been made before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Arrays.asList(shadowOf(start).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        // Robolectric records the permission request as a started activity; taking it here keeps
        // it out of later getNextStartedActivity and waitForNext results.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(start).getNextStartedActivity().getAction());
        return start;
    }

    /** Signs in on LoginActivity opened with the fragment extra; returns its DataFetcherActivity intent. */
    private static Intent signInIntent(String username, String password, int fragment) {
        Intent intent = new Intent(TestSupport.app(), LoginActivity.class).putExtra("fragment", fragment);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return TestSupport.waitForNext(login);
    }

    /**
     * Takes Object so any findViewById result can be passed; a view that is not a TextView throws
     * ClassCastException.
     */
    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
