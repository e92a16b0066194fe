/*
 * Shared test helpers that start MainActivity for a logged-in user past the first run and then
 * drive it. reset clears the settings singletons, and prepare does that and also sets the use
 * count to 1. launch grants the requested permissions, logs a mail in and builds the activity from
 * its clear-top intent; open is prepare followed by launch. The other helpers find pages and the
 * fragment on top, count provider rows, run recorded CPOExecutor services, and pump the main
 * looper while real background threads finish.
 */
package com.mivolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import com.mivolia.core.AppSettings;
import com.mivolia.core.UserSettings;
import com.mivolia.services.CPOExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Opens the main screen as the launcher does for a logged-in user, and waits on its work. */
public final class MainScreen {
    /**
     * Holds static helpers only, so it has no instances.
     */
    private MainScreen() {
    }

    /** Settings singletons start afresh for this test's application. */
    public static void reset() {
        // Both singletons keep a static instance field. Nulling it makes the next getInstance
        // build anew against the current application.
        for (Class<?> type : new Class<?>[]{AppSettings.class, UserSettings.class}) {
            try {
                Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A missing field becomes a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
        }
    }

    /** MainActivity after its first run (no instructions), with the mail logged in. */
    public static MainActivity open() {
        prepare();
        return launch();
    }

    /** Fresh settings, past the first run. */
    public static void prepare() {
        reset();
        // A use count of 1 is what lets the main screen skip the first-run instructions.
        UserSettings.getInstance(RuntimeEnvironment.getApplication()).setUseOfApp(1);
    }

    /** With the permissions the main screen asks for granted. */
    public static MainActivity launch() {
        // The permissions are granted before the activity is built, so its permission checks pass
        // during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The mail is logged in on every launch, even right after a reset, so the screen always
        // opens as it does for a logged-in user.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setMailLoggedIn("me@example.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createClearTopIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Idled once so work posted during creation has run before callers look.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Returns the first fragment of the type in the support fragment manager, or fails with an
     * AssertionError.
     */
    public static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The page of the bottom navigation's item, selected as a tap on it does. */
    public static <T extends Fragment> T page(MainActivity main, int item, Class<T> type) {
        ((BottomNavigationViewEx) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        shadowOf(getMainLooper()).idle();
        return page(main, type);
    }

    /** Taps the view with the id inside the fragment and returns the screen it opens on top. */
    public static Fragment tap(MainActivity main, Fragment within, int id) {
        within.getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        return top(main);
    }

    public static Fragment top(MainActivity main) {
        // Screens opened on top of a page are found by the tag fragment_on_top, and the result is
        // null when none is shown.
        return main.getSupportFragmentManager().findFragmentByTag("fragment_on_top");
    }

    /** The number of rows the provider answers for the selection. */
    public static int count(Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        // The query result is used without a null check, and the cursor is closed once its rows
        // are counted.
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the batch services (CPOExecutor) that the app started; Robolectric only records them. */
    public static void runCpo() {
        Intent intent;
        // Drains every recorded service start. Intents for other services are dropped, and each
        // CPOExecutor intent gets a new service instance run with start id 1.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (CPOExecutor.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(CPOExecutor.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 seconds of wall time, not looper time, because the condition waits on
        // real threads.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds returns
            // without a pause.
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause();
        }
    }

    /** Lets background work that nothing shows run out (half a second). */
    public static void settle() {
        // Pauses for half a second of wall time even when nothing is pending.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) pause();
    }

    /**
     * Idles the looper, sleeps 10 ms so background threads can post, then idles again to run what
     * they posted.
     */
    private static void pause() {
        shadowOf(getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idle();
    }
}
