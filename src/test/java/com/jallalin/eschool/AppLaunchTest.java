/*
 * Launches the app from its launcher intent with Robolectric, against a SchoolServer started fresh
 * for each test, and checks that a start without a signed-in user reaches LoginActivity.
 * TestSupport.startServer clears the SchoolCache singleton and writes the server's url into the
 * "GeocrateSchool" prefs, and tearDown stops the server after each test.
 */
package com.jallalin.eschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.common.activities.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.SchoolServer;

/** The README's start: the app from its launcher intent, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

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
    public void launcherReachesLoginWhenSignedOut() {
        // Grants the four permissions before StartActivity is built.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        // setup drives the activity through create, start and resume.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();

        // Idles the main looper for up to 15 seconds until StartActivity starts another activity.
        Intent next = TestSupport.waitForNext(start);
        System.out.println("Screen reached: " + next.getComponent().getShortClassName());
        // Compares the full class name of the screen that was started.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Builds LoginActivity from that same intent and checks that its user id field and sign-in
        // button exist.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.user_id));
        assertNotNull(login.findViewById(R.id.sign_in_button));
    }
}
