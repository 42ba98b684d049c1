package com.jallalin.eschool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.widget.EditText;

import com.jallalin.eschool.common.activities.DataFetcherActivity;
import com.jallalin.eschool.common.activities.LoginActivity;
import com.jallalin.eschool.data.SchoolCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/** Shared by the tests: the server stand-in, the app pointed at it, and waiting for the app. */
public final class TestSupport {

    private TestSupport() {}

    /** Starts a fresh server, points the app at it and forgets the previous test's cache. */
    public static SchoolServer startServer() throws Exception {
        return startServer(SchoolServer.seed());
    }

    /** The same, on the given seed text. */
    public static SchoolServer startServer(String seedJson) throws Exception {
        Field instance = SchoolCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SchoolServer server = SchoolServer.start(seedJson);
        app().getSharedPreferences("GeocrateSchool", 0).edit().putString("server_url", server.url()).commit();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting background work (the app's AsyncTasks) finish, until done. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another one and returns that intent. */
    public static Intent waitForNext(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Signs in through LoginActivity with a password, as a person would, and lets
     * DataFetcherActivity sync; returns the intent of the home screen it opens.
     */
    public static Intent signIn(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        Intent fetch = waitForNext(login);
        DataFetcherActivity fetcher = Robolectric.buildActivity(DataFetcherActivity.class, fetch).setup().get();
        return waitForNext(fetcher);
    }
}
