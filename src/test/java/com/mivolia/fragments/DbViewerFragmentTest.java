/*
 * Exercises the factor picker opened from the record page. It checks rows, adds a titled row,
 * renames it, deletes it, and sends the checked ids back with OK. The checks go through the
 * visible RecyclerView children, with a direct content-provider query for row ids. Helper lookups
 * scan only the bound children, so each step waits for the list to settle before searching it.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.providers.factors.FactorNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DbViewerFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Content URI of the factor names provider, queried directly by idOf.
     */
    private final Uri uri = FactorNames.authorityUri(FactorNames.getAuthority(app));

    /** The record page's factor picker, opened from its row, with its rows loaded. */
    private static DbViewerFragment picker(MainActivity main, RecordFragment record) {
        DbViewerFragment f = (DbViewerFragment) MainScreen.tap(main, record, R.id.view_group_factors);
        // The picker starts with four factors; waiting for four bound children makes later row
        // lookups reliable.
        MainScreen.waitFor(() -> f.getRecyclerView().getChildCount() == 4);
        return f;
    }

    // J9: the factor picker opened from the record page. A tapped factor is checked; a typed title
    // is inserted (and starts checked); the edit action renames the row and its bin deletes it;
    // OK hands the checked ids back to the record page, which opens the picker with them again.
    @Test
    public void picksAddsEditsDeletesAndReturnsIds() {
        MainActivity main = MainScreen.open();
        RecordFragment record = MainScreen.page(main, RecordFragment.class);
        DbViewerFragment f = picker(main, record);
        row(f.getRecyclerView(), app.getString(R.string.db_text_factor_drugs)).performClick();
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // After OK the record page lists the checked factor's title.
        MainScreen.waitFor(() -> text(record).equals(app.getString(R.string.db_text_factor_drugs)));

        DbViewerFragment again = picker(main, record);
        RecyclerView list = again.getRecyclerView();
        row(list, app.getString(R.string.db_text_factor_alcohol)).performClick();

        again.getView().findViewById(R.id.button_add).performClick();
        ((EditText) again.getView().findViewById(R.id.edit_title)).setText(" Late dinner ");
        again.getView().findViewById(R.id.button_done).performClick();
        MainScreen.runCpo();
        // A fifth child appears once the inserted row is loaded.
        MainScreen.waitFor(() -> list.getChildCount() == 5 && row(list, "Late dinner") != null);
        long newId = idOf("Late dinner");

        // The row's text_editor switches it into editing mode, where edit_title becomes visible;
        // editing() finds that row.
        row(list, "Late dinner").findViewById(R.id.text_editor).performClick();
        MainScreen.waitFor(() -> editing(list) != null);
        ((EditText) editing(list).findViewById(R.id.edit_title)).setText("Late snack");
        // The same text_editor view commits the rename.
        editing(list).findViewById(R.id.text_editor).performClick();
        MainScreen.runCpo();
        MainScreen.waitFor(() -> row(list, "Late snack") != null);
        // The rename keeps the row id, so it is an update, not a new insert.
        assertEquals(newId, idOf("Late snack"));

        row(list, "Late snack").findViewById(R.id.text_editor).performClick();
        MainScreen.waitFor(() -> editing(list) != null);
        // In editing mode image_checked is the bin that deletes the row.
        editing(list).findViewById(R.id.image_checked).performClick();
        MainScreen.runCpo();
        MainScreen.waitFor(() -> list.getChildCount() == 4);
        // idOf returns -1 when no row has that title.
        assertEquals(-1, idOf("Late snack"));

        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        shadowOf(getMainLooper()).idle();
        // ReflectionHelpers reads the record page's private factorIds field.
        assertArrayEquals(new long[] {3, 1, newId}, ReflectionHelpers.getField(record, "factorIds"));
        MainScreen.waitFor(() -> text(record).equals(app.getString(R.string.db_text_factor_alcohol)
                + ", " + app.getString(R.string.db_text_factor_drugs)));
    }

    private static String text(RecordFragment record) {
        return ((TextView) record.getView().findViewById(R.id.text_factors)).getText().toString();
    }

    private long idOf(String name) {
        // The cursor is closed by try-with-resources even if the column lookup throws.
        try (Cursor c = app.getContentResolver().query(uri, null, "factor=?", new String[] {name}, null)) {
            return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("_id")) : -1;
        }
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.text_title);
            // A row in editing mode hides text_title, so only visible titles match; contentEquals
            // compares against the CharSequence without converting it.
            if (t.getVisibility() == View.VISIBLE && title.contentEquals(t.getText())) return v;
        }
        return null;
    }

    private static View editing(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Returns the first child whose title editor is visible, or null when no row is being
            // edited.
            if (v.findViewById(R.id.edit_title).getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }
}
