package com.mivolia.fragments;

import static com.mivolia.fragments.RecordPageHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.providers.factors.FactorNames;
import com.mivolia.services.CPOExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DbViewerFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri uri = FactorNames.authorityUri(FactorNames.getAuthority(app));

    // J9: the factor picker as the record page opens it. A tapped factor is checked; a typed title
    // is inserted (and starts checked); the edit action renames the row and its bin deletes it;
    // OK hands the checked ids back to the record page under selectedIdsKey.
    @Test
    public void picksAddsEditsDeletesAndReturnsIds() {
        Bundle args = new DbViewerFragment.ArgumentsBuilder(uri, uri)
                .withColumnTitle("factor")
                .withAddButtonTitle("Add factor")
                .withSelectedIds(new long[] {3})
                .withEmptyText("No factors")
                .withRemedyOrFactor(2)
                .withSubtitle("Tonight")
                .build2();
        DbViewerFragment f = DbViewerFragment.newInstance(app, args);
        RecordPageHost page = RecordPageHost.open(f, 1);
        RecyclerView list = f.getRecyclerView();
        idleUntil(() -> list.getChildCount() == 4);

        row(list, app.getString(R.string.db_text_factor_alcohol)).performClick();

        f.getView().findViewById(R.id.button_add).performClick();
        ((EditText) f.getView().findViewById(R.id.edit_title)).setText(" Late dinner ");
        f.getView().findViewById(R.id.button_done).performClick();
        runCpoExecutor();
        idleUntil(() -> list.getChildCount() == 5 && row(list, "Late dinner") != null);
        long newId = idOf("Late dinner");

        row(list, "Late dinner").findViewById(R.id.text_editor).performClick();
        idleUntil(() -> editing(list) != null);
        ((EditText) editing(list).findViewById(R.id.edit_title)).setText("Late snack");
        editing(list).findViewById(R.id.text_editor).performClick();
        runCpoExecutor();
        idleUntil(() -> row(list, "Late snack") != null);
        assertEquals(newId, idOf("Late snack"));

        row(list, "Late snack").findViewById(R.id.text_editor).performClick();
        idleUntil(() -> editing(list) != null);
        editing(list).findViewById(R.id.image_checked).performClick();
        runCpoExecutor();
        idleUntil(() -> list.getChildCount() == 4);
        assertEquals(-1, idOf("Late snack"));

        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        idleUntil(() -> page.requestCode == 1);
        assertEquals(Activity.RESULT_OK, page.resultCode);
        assertArrayEquals(new long[] {3, 1, newId},
                page.data.getLongArrayExtra(DbViewerFragment.selectedIdsKey));
    }

    private void runCpoExecutor() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(CPOExecutor.class, intent).create().startCommand(0, 1);
    }

    private long idOf(String name) {
        try (Cursor c = app.getContentResolver().query(uri, null, "factor=?", new String[] {name}, null)) {
            return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow("_id")) : -1;
        }
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.text_title);
            if (t.getVisibility() == View.VISIBLE && title.contentEquals(t.getText())) return v;
        }
        return null;
    }

    private static View editing(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v.findViewById(R.id.edit_title).getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }
}
