/*
 * Exercises the history page. Each test writes recordings straight through the recordings
 * provider, opens the main screen on the history tab, and drives the toolbar menu and the list
 * rows. The first test checks the favourites filter and both delete choices. Robolectric only
 * records started services, so that test starts the batch service itself. The second test checks
 * that toggling a star leaves the number of content observers on the recordings uri unchanged.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.adapters.RecordingsAdapter;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.services.CPOExecutor;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** J15: the history page lists the recordings, filters favourites and deletes the selected ones. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private File insert(int favorite) throws Exception {
        // nanoTime keeps each recording's folder distinct, so deleting one folder never touches
        // another's.
        File root = new File(app.getFilesDir(), "rec" + System.nanoTime());
        // The snoring subfolder makes the folder exist on disk, so its removal can be checked
        // later.
        assertTrue(new File(root, "snoring").mkdirs());
        ContentValues v = new ContentValues();
        // All rows share the same creation key and differ only in favourite flag and folders.
        v.put("_date_created", "1700000000000");
        v.put("duration", 8 * 3600000L);
        v.put("favorite", favorite);
        v.put("root_folder", root.getPath());
        v.put("grinding_folder", root.getPath());
        v.put("snoring_folder", root.getPath() + "/snoring");
        v.put("session", 1);
        v.put("movement_file_path", root.getPath() + "/movement.csv");
        app.getContentResolver().insert(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(app)), v);
        return root;
    }

    private static void select(MainActivity main, int id) {
        // The toolbar item is passed to the activity as if the user chose it, and the looper is
        // idled so its effect lands.
        MenuItem item = main.getToolbarMenu().findItem(id);
        main.onMenuItemSelected(item);
        shadowOf(getMainLooper()).idle();
    }

    /** Selects the list's row i, deletes with the given dialog button and waits for the list. */
    private static void deleteRow(MainActivity main, RecordingsFragment history, int row, int button) {
        // The first action_menu press puts the adapter into DELETING mode; the second, after a row
        // is ticked, brings up the confirmation dialog.
        select(main, R.id.action_menu);
        assertEquals(RecordingsAdapter.ViewMode.DELETING, ((RecordingsAdapter) history.getListAdapter()).getMode());
        ListView list = history.getListView();
        // Without measuring and laying out the list, it has no child views to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performClick();
        select(main, R.id.action_menu);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The adapter returns to VIEWING when deleting ends, which happens after either button.
        MainScreen.waitFor(() -> ((RecordingsAdapter) history.getListAdapter()).getMode() == RecordingsAdapter.ViewMode.VIEWING);
    }

    @Test
    public void listFiltersFavouritesAndDeletesTheSelectedRecordings() throws Exception {
        File first = insert(0);
        File second = insert(1);
        File third = insert(0);
        MainActivity main = MainScreen.open();
        ((BottomNavigationViewEx) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_history);
        shadowOf(getMainLooper()).idle();
        RecordingsFragment history = MainScreen.page(main, RecordingsFragment.class);
        MainScreen.waitFor(() -> history.getListAdapter().getCount() == 3);

        // The favourites action is a toggle: the first press leaves only the second recording, the
        // one with favorite 1, and the second press brings back all three.
        select(main, R.id.action_menu_favs);
        MainScreen.waitFor(() -> history.getListAdapter().getCount() == 1);
        Cursor favourite = (Cursor) history.getListAdapter().getItem(0);
        assertEquals(second.getPath(), favourite.getString(favourite.getColumnIndex("root_folder")));
        select(main, R.id.action_menu_favs);
        MainScreen.waitFor(() -> history.getListAdapter().getCount() == 3);

        // Files only: the row stays, its folder goes.
        long firstId = history.getListAdapter().getItemId(0);
        // The id of row 0 is kept, so the end of the test can check that this files-only delete
        // left the row in place.
        deleteRow(main, history, 0, DialogInterface.BUTTON_NEGATIVE);
        MainScreen.waitFor(() -> !first.exists());
        assertEquals(3, history.getListAdapter().getCount());
        assertTrue(second.exists() && third.exists());

        // Rows and files, through the batch service.
        deleteRow(main, history, 2, DialogInterface.BUTTON_POSITIVE);
        // Started services are only queued, and others may come first, so the queue is polled
        // until the CPOExecutor Intent appears.
        Intent[] batch = new Intent[1];
        MainScreen.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(CPOExecutor.class.getName())) batch[0] = next;
            return batch[0] != null;
        });
        // The executor is built with the captured Intent and given startCommand(0, 1), which
        // carries out the queued row and file deletions.
        Robolectric.buildService(CPOExecutor.class, batch[0]).create().startCommand(0, 1);
        MainScreen.waitFor(() -> history.getListAdapter().getCount() == 2);
        // Row 2 held the third recording, so its folder is the one removed.
        assertFalse(third.exists());
        assertTrue(second.exists());
        assertEquals(firstId, history.getListAdapter().getItemId(0));
    }

    // The star toggles the favourite and leaves no query open behind it.
    @Test
    public void favouriteStarClosesItsQuery() throws Exception {
        insert(0);
        MainActivity main = MainScreen.open();
        RecordingsFragment history = MainScreen.page(main, R.id.navigation_history, RecordingsFragment.class);
        MainScreen.waitFor(() -> history.getListAdapter().getCount() == 1);
        Uri uri = RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(app));
        // The observer count before the star is clicked. A query cursor left open with a change
        // observer would raise it.
        int open = shadowOf(app.getContentResolver()).getContentObservers(uri).size();
        ListView list = history.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.image_right_command).performClick();
        MainScreen.waitFor(() -> MainScreen.count(uri, "favorite = 1") == 1);
        // Remaining work is let finish, so any observer that would be released has been before the
        // count is compared.
        MainScreen.settle();
        assertEquals(open, shadowOf(app.getContentResolver()).getContentObservers(uri).size());
    }
}
