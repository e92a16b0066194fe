/*
 * Exercises the recordings content providers directly through a ContentResolver. It covers a
 * recording with child rows in the snoring, grinding, factor, remedy and verification authorities,
 * item-URI updates and deletes, and the factor and remedy report queries. insertRecording and
 * insertChild take alternating column and value strings, adding the fixed columns each row needs.
 * Row counts go through MainScreen.count with a selection and its arguments. The lifecycle test
 * makes real temporary files so it can check which ones a delete removes.
 */
package com.mivolia.providers.recordings;

import static com.mivolia.MainScreen.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.verifications.VerificationSamplesAuthority;
import com.mivolia.providers.verifications.VerificationsAuthority;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingsProviderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    private Uri uri(String authority) {
        return ProviderUtils.authorityUri(authority);
    }

    /**
     * kv holds column, value pairs and must have even length, or kv[i + 1] overflows. The folder,
     * session and movement columns are put afterwards and so override any same-named pair.
     */
    private long insertRecording(String root, String... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        v.put("root_folder", root);
        v.put("grinding_folder", root);
        v.put("snoring_folder", root);
        v.put("session", 1);
        v.put("movement_file_path", root + "/movement.csv");
        return ContentUris.parseId(cr.insert(uri(RecordingsAuthority.getRecordingsAuthority(ctx)), v));
    }

    /**
     * Every child row gets recording_id; a call with no pairs inserts a row holding only that.
     */
    private Uri insertChild(String authority, long recordingId, String... kv) {
        ContentValues v = new ContentValues();
        v.put("recording_id", recordingId);
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        return cr.insert(uri(authority), v);
    }

    // J25: rows go in, are read and changed through every recordings authority; deleting a
    // recording removes its folder, its sample files and its child rows.
    @Test
    public void recordingLifecycle() throws Exception {
        // The root folder holds a file, so deleting the recording must remove a non-empty
        // directory.
        File root = Files.createTempDirectory("rec").toFile();
        new File(root, "sample.wav").createNewFile();
        File snore = File.createTempFile("snore", ".wav");
        File grind = File.createTempFile("grind", ".wav");
        File single = File.createTempFile("single", ".wav");
        long id = insertRecording(root.getPath());
        String snoring = SnoringFilesContract.getAuthority(ctx), grinding = GrindingFilesAuthority.getGrindingFilesAuthority(ctx);
        String factors = RecordingsFactorsAuthority.getRecordingsFactorsAuthority(ctx), remedies = RecordingsRemediesContract.getAuthority(ctx);
        insertChild(snoring, id, "duration", "5000", "assessment", "0.5", "file_path", snore.getPath());
        insertChild(grinding, id, "duration", "2000", "assessment", "0.7", "file_path", grind.getPath());
        // This snoring row belongs to id + 1, not the recording deleted below, so its file must go
        // only when its own row is deleted.
        Uri singleUri = insertChild(snoring, id + 1, "duration", "1", "assessment", "0", "file_path", single.getPath());
        insertChild(factors, id, "factor_id", "1", "factor", "Alcohol");
        insertChild(remedies, id, "remedy_id", "2", "remedy", "Stop caffeine");
        // A verification row needs only its recording; its id links the sample inserted next.
        Uri verification = insertChild(VerificationsAuthority.getVerificationsAuthority(ctx), id);
        ContentValues sample = new ContentValues();
        sample.put("file_id", 1);
        sample.put("verification_id", ContentUris.parseId(verification));
        assertNotNull(cr.insert(uri(VerificationSamplesAuthority.getVerificationSamplesAuthority(ctx)), sample));
        // The sample was inserted without verified, and the provider gives it -1.
        assertEquals(1, count(uri(VerificationSamplesAuthority.getVerificationSamplesAuthority(ctx)), "verified = -1"));

        Uri item = RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(ctx), id);
        ContentValues fav = new ContentValues();
        fav.put("favorite", 1);
        assertEquals(1, cr.update(item, fav, null, null));
        Cursor c = cr.query(item, new String[]{"favorite", "movement_array"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        // movement_array was never inserted, yet reads back as the sort-key string of 0, filled in
        // by the provider.
        assertEquals(ProviderUtils.sortKeyToString(0), c.getString(1));
        c.close();

        assertEquals(1, cr.delete(singleUri, null, null));
        assertFalse(single.exists());

        // Deleting the recording must take with it its root folder, the files named by its snoring
        // and grinding rows, and its rows in all four child authorities.
        assertEquals(1, cr.delete(item, null, null));
        assertFalse(root.exists());
        assertFalse(snore.exists());
        assertFalse(grind.exists());
        for (String authority : new String[]{snoring, grinding, factors, remedies})
            assertEquals(authority, 0, count(uri(authority), "recording_id=?", String.valueOf(id)));
        // No recording is left; the row tied to id + 1 was deleted earlier.
        assertEquals(0, count(uri(RecordingsAuthority.getRecordingsAuthority(ctx)), null));
    }

    // An item URI keeps to its row even when the caller's selection holds an OR.
    @Test
    public void itemUriChangesOnlyItsRow() {
        String factors = RecordingsFactorsAuthority.getRecordingsFactorsAuthority(ctx);
        Uri first = insertChild(factors, 1, "factor_id", "1", "factor", "Alcohol");
        insertChild(factors, 2, "factor_id", "1", "factor", "Alcohol");
        ContentValues v = new ContentValues();
        v.put("factor", "Wine");
        // The caller's OR would match both rows, but the item URI's id must still bound it: 1 row
        // changes, and only one row reads Wine.
        assertEquals(1, cr.update(first, v, "recording_id=? OR recording_id=?", new String[]{"1", "2"}));
        assertEquals(1, count(uri(factors), "factor=?", "Wine"));
        assertEquals(1, cr.delete(first, "recording_id=? OR recording_id=?", new String[]{"1", "2"}));
        assertEquals(1, count(uri(factors), null));
    }

    // Report rule: an item counts only with >= 3 nights with it and >= 3 without; factors score
    // the rise of the averages with the item, remedies their fall.
    @Test
    public void factorAndRemedyReports() {
        String factors = RecordingsFactorsAuthority.getRecordingsFactorsAuthority(ctx), remedies = RecordingsRemediesContract.getAuthority(ctx);
        // Six nights of equal duration: grinding 7, 6, 6 then 4, 4, 4, and snoring 300 on the
        // first three, 200 on the rest. Alcohol covers nights 0 to 2, Drugs only 0 and 1, and Stop
        // smoking nights 3 to 5.
        for (int night = 0; night < 6; night++) {
            boolean worse = night < 3;
            long id = insertRecording("/none", "duration", "1000", "grinding_total_samples", night == 0 ? "7" : worse ? "6" : "4",
                    "snoring_total_minutes", worse ? "300" : "200");
            if (worse) insertChild(factors, id, "factor_id", "1", "factor", "Alcohol");
            if (night < 2) insertChild(factors, id, "factor_id", "2", "factor", "Drugs");
            if (!worse) insertChild(remedies, id, "remedy_id", "5", "remedy", "Stop smoking");
        }
        Cursor c = cr.query(RecordingsFactorsAuthority.buildReportUri(ctx, 0), null, null, null, null);
        // Drugs has only two nights with it, below the three required, so only Alcohol is
        // reported.
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("factor_id")));
        assertEquals("Alcohol", c.getString(c.getColumnIndex("factor")));
        // Rise with Alcohol: the grinding mean with it is (7 + 6 + 6) / 3 = 19/3 against 4
        // without, and (19/3 - 4) / 4 * 100 = 700 / 12. Snoring is (300 - 200) / 200 * 100 = 50.
        assertEquals(700 / 12.0, c.getDouble(c.getColumnIndex("x_factor_grinding_score")), 1e-9);
        assertEquals(50.0, c.getDouble(c.getColumnIndex("x_factor_snoring_score")), 1e-9);
        c.close();
        c = cr.query(RecordingsRemediesContract.getReportUri(ctx, 0), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Stop smoking", c.getString(c.getColumnIndex("remedy")));
        // Fall with the remedy, measured against the mean without it: (19/3 - 4) / (19/3) * 100 =
        // 700 / 19 and (300 - 200) / 300 * 100 = 100 / 3.
        assertEquals(700 / 19.0, c.getDouble(c.getColumnIndex("x_remedy_grinding_score")), 1e-9);
        assertEquals(100 / 3.0, c.getDouble(c.getColumnIndex("x_remedy_snoring_score")), 1e-9);
        c.close();
    }
}
