/*
 * Checks CPOExecutor end to end under Robolectric. An empty operation list is turned down without
 * starting anything. A two-row insert batch, once its captured service intent is handled, leaves
 * both rows readable through the content resolver.
 */
package com.mivolia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mivolia.providers.recordings.RecordingsFactorsAuthority;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    // J26: execute() starts the service with the batch, which applies it to the authority; an
    // empty batch starts nothing.
    @Test
    public void appliesBatch() {
        Application app = RuntimeEnvironment.getApplication();
        String authority = RecordingsFactorsAuthority.getRecordingsFactorsAuthority(app);
        Uri uri = RecordingsFactorsAuthority.authorityUri(authority);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // With an empty list, execute must return false and must not queue a service start, which
        // the next line checks.
        assertFalse(CPOExecutor.execute(app, 3, authority, ops));
        assertNull(shadowOf(app).getNextStartedService());
        // Two inserts share recording_id 7 with factor_id 1 and 2, so the query on recording_id=7
        // below must find exactly 2 rows.
        for (int i = 1; i <= 2; i++)
            ops.add(ContentProviderOperation.newInsert(uri).withValue("recording_id", 7)
                    .withValue("factor_id", i).withValue("factor", "f" + i).build());
        assertTrue(CPOExecutor.execute(app, 3, authority, ops));

        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the test builds the service from the
        // captured intent and runs its handler on this thread, which puts the rows in place before
        // the query.
        Robolectric.buildService(CPOExecutor.class, intent).create().get().onHandleIntent(intent);
        Cursor c = app.getContentResolver().query(uri, null, "recording_id=7", null, null);
        assertEquals(2, c.getCount());
        c.close();
    }
}
