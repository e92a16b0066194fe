/*
 * Serves the recordings database through BaseProvider, with one authority per table, and adds two
 * computed report queries and cleanup on delete. query tries reportMatcher first and falls through
 * to the table lookup otherwise. queryReport compares the average snoring and grinding scores of
 * recordings that carry a factor or remedy with those of recordings that do not. delete removes
 * files named in a row while the row still exists, and after a recording row goes it clears that
 * recording's file, factor and remedy rows through the content resolver.
 */
package com.mivolia.providers.recordings;

import android.annotation.SuppressLint;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.mivolia.core.ReportItem;
import com.mivolia.providers.base.BaseProvider;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.verifications.VerificationSamplesAuthority;
import com.mivolia.providers.verifications.VerificationsAuthority;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordingsProvider extends BaseProvider {
    private static final String TAG = RecordingsProvider.class.getName();
    /**
     * These codes are matched by reportMatcher only for the report paths. This is separate from the
     * tables registered through addTable.
     */
    private static final int factorsReportCode = TableInfo.allocateCode();
    private static final int remediesReportCode = TableInfo.allocateCode();

    /**
     * Holds only the two report paths, so NO_MATCH here means an ordinary table request for
     * BaseProvider.
     */
    private final UriMatcher reportMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    protected SQLiteOpenHelper createOpenHelper() {
        return new RecordingsDatabaseHelper(getContext());
    }

    /**
     * Registers the seven tables, each under its own authority with an optional default sort order
     * (recordings newest first), then the report paths, before the base setup runs.
     */
    @Override
    public boolean onCreate() {
        addTable(RecordingsAuthority.getRecordingsAuthority(getContext()), "recordings",
            "_date_created DESC");
        addTable(SnoringFilesContract.getAuthority(getContext()), "snoring_files",
            "_date_created");
        addTable(GrindingFilesAuthority.getGrindingFilesAuthority(getContext()), "grinding_files",
            "_date_created");
        addTable(RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getContext()), "recordings_factors", null);
        addTable(RecordingsRemediesContract.getAuthority(getContext()), "recordings_remedies", null);
        addTable(VerificationsAuthority.getVerificationsAuthority(getContext()), "verifications", null);
        addTable(VerificationSamplesAuthority.getVerificationSamplesAuthority(getContext()), "verification_files", null);
        // The report paths reuse authorities that are also registered as tables. query() checks
        // reportMatcher first, so "report" is never treated as a table path. The path must stay in
        // step with RecordingsFactorsAuthority.buildReportUri.
        reportMatcher.addURI(
            RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getContext()),
            "report",
            factorsReportCode);
        reportMatcher.addURI(
            RecordingsRemediesContract.getAuthority(getContext()),
            "report",
            remediesReportCode);
        return super.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Report URIs go to queryReport, which ignores projection, selection and sort order; the
        // boolean picks the factors or remedies table and the scoring direction.
        int code = reportMatcher.match(uri);
        if (code == factorsReportCode)
            return queryReport(uri, true);    // recordings_factors
        else if (code == remediesReportCode) {
            return queryReport(uri, false);   // recordings_remedies
        } else
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Cleanup runs only when isItemUri accepts the URI, in this order: paths are read from the row
     * while it exists, BaseProvider deletes the row, and only then are child rows elsewhere
     * removed. Any other delete just passes to BaseProvider.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String authority = uri.getAuthority();

        // Deleting snoring or grinding files requires removing files from storage
        if ((SnoringFilesContract.getAuthority(getContext()).equals(authority)
                || GrindingFilesAuthority.getGrindingFilesAuthority(getContext()).equals(authority)) && isItemUri(uri)) {
            // Both the audio and the waveform path are removed; an empty or null path is skipped,
            // and a failed File.delete does not stop the row deletion.
            String[] projection = new String[]{"file_path", "waveform_file_path"};
            // Uses this class's own query, which falls through reportMatcher to the table lookup.
            Cursor fileRow = query(uri, projection, null, null, null);
            if (fileRow != null) {
                if (fileRow.moveToFirst()) {
                    for (String column : projection) {
                        String path = fileRow.getString(fileRow.getColumnIndex(column));
                        if (!TextUtils.isEmpty(path))
                            new File(path).delete();
                    }
                }
                fileRow.close();
            }
        }

        // Deleting recordings not only removes the row but also files
        if (RecordingsAuthority.getRecordingsAuthority(getContext()).equals(authority) && isItemUri(uri)) {
            // root_folder goes through deleteRecursively, so a directory is removed with
            // everything under it, and a plain file is simply deleted.
            String[] projection = new String[]{"root_folder"};
            Cursor recordingRow = query(uri, projection, null, null, null);
            if (recordingRow != null) {
                if (recordingRow.moveToFirst()) {
                    for (String column : projection) {
                        String path = recordingRow.getString(recordingRow.getColumnIndex(column));
                        if (!TextUtils.isEmpty(path))
                            deleteRecursively(new File(path));
                    }
                }
                recordingRow.close();
            }
        }

        int rowsDeleted = super.delete(uri, selection, selectionArgs);
        // Child rows are removed only when the recording row was actually deleted. The last path
        // segment is parsed as the recording id, so an item URI ending in 42 clears snoring and
        // grinding files, factors and remedies with recording_id=42.
        if (rowsDeleted > 0 && RecordingsAuthority.getRecordingsAuthority(getContext()).equals(authority) && isItemUri(uri)) {
            long recordingId = Long.parseLong(uri.getLastPathSegment());
            deleteRecordingFiles(recordingId, SnoringFilesContract.getAuthority(getContext()));
            deleteRecordingFiles(recordingId, GrindingFilesAuthority.getGrindingFilesAuthority(getContext()));
            deleteRecordingFactors(recordingId);
            deleteRecordingRemedies(recordingId);
        }
        return rowsDeleted;
    }

    /**
     * Depth-first: entries go before their directory, since File.delete fails on a non-empty
     * directory.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            for (File entry : entries)
                deleteRecursively(entry);
        }
        file.delete();
    }

    /**
     * Deletes the stored files of every row in one files table that belongs to the recording, then
     * those rows; the paths must be read first because the rows are the only record of them.
     */
    private void deleteRecordingFiles(long recordingId, String filesAuthority) {
        String filter = "recording_id=" + recordingId;
        String[] projection = new String[]{"file_path", "waveform_file_path"};
        Cursor files = getContext().getContentResolver().query(RecordingsFilesAuthority.authorityUri(filesAuthority), projection, filter, null, null);
        try {
            if (files != null) {
                if (files.moveToFirst()) {
                    do {
                        for (String column : projection) {
                            String path = files.getString(files.getColumnIndex(column));
                            if (!TextUtils.isEmpty(path))
                                new File(path).delete();
                        }
                    } while (files.moveToNext());
                }
            }
        } finally {
            if (files != null)
                files.close();
        }
        getContext().getContentResolver().delete(RecordingsFilesAuthority.authorityUri(filesAuthority),
                filter, null);
    }

    /**
     * Removes the recording's links in recordings_factors; rows in the separate factors database
     * are not touched.
     */
    private void deleteRecordingFactors(long recordingId) {
        String filter = "recording_id=" + recordingId;
        getContext().getContentResolver().delete(RecordingsFactorsAuthority.authorityUri(RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getContext())), filter, null);
    }

    /**
     * Removes the recording's links in recordings_remedies the same way.
     */
    private void deleteRecordingRemedies(long recordingId) {
        String filter = "recording_id=" + recordingId;
        getContext().getContentResolver().delete(RecordingsRemediesContract.authorityUri(RecordingsRemediesContract.getAuthority(getContext())), filter, null);
    }

    /**
     * Used for reporting, this method recalculates values across all recordings for the given factors or remedies.
     */
    @SuppressLint("UseSparseArrays")
    private Cursor queryReport(Uri uri, boolean isFactors) {

        // Column names are picked once so one scoring routine serves both tables; the result has
        // the source table's id and name columns plus the two x_ score columns.
        final String COL_ITEM_NAME     = (isFactors ? "factor" : "remedy");
        final String COL_ITEM_ID       = (isFactors ? "factor_id" : "remedy_id");
        final String RESULT_SNORING    = (isFactors ? "x_factor_snoring_score" : "x_remedy_snoring_score");
        final String RESULT_GRINDING   = (isFactors ? "x_factor_grinding_score" : "x_remedy_grinding_score");
        final String TABLE_NAME        = (isFactors ? "recordings_factors" : "recordings_remedies");

        // build a filter that picks only rows created since the start_time given in uri
        long start_time = Long.parseLong(uri.getQueryParameter("start_time"));
        // Both queries use this filter on their own _date_created, so an item row counts only if
        // it was itself created since start_time; a missing start_time makes Long.parseLong throw.
        String where = "_date_created >= " + ProviderUtils.sortKeyToString(start_time, true);

        // get the list of factor names occured in given recordings. Result set duplicates entries if more than once in a recording.
        SQLiteDatabase db = getOpenHelper().getReadableDatabase();
        Cursor itemRows = db.query(TABLE_NAME, new String[]{"_date_created", COL_ITEM_NAME, COL_ITEM_ID, "recording_id"},
            where, null, null, null, null);

        // get the list of recordings with their scores
        Cursor recordings = db.query("recordings", new String[]{"_date_created", "grinding_score", "snoring_score",
                "_id", "grinding_total_samples", "snoring_total_minutes", "duration"},
            where, null, null, null, null);

        // We will process the item rows and turn them into a map. The map is going to group the recordings by id
        @SuppressLint("UseSparseArrays") HashMap<Integer, ReportItem> items = new HashMap<>();
        MatrixCursor result = new MatrixCursor(new String[]{COL_ITEM_ID, COL_ITEM_NAME, RESULT_GRINDING, RESULT_SNORING});

        if (itemRows == null)
            return null;
        if (itemRows.moveToFirst()) {
            do {
                int id = itemRows.getInt(itemRows.getColumnIndex(COL_ITEM_ID));
                String name = itemRows.getString(itemRows.getColumnIndex(COL_ITEM_NAME));
                // recording_id is parsed to an Integer so it compares by value with the
                // recordings' _id, parsed the same way, in contains below.
                int recording_id = Integer.parseInt(itemRows.getString(itemRows.getColumnIndex("recording_id")));
                ReportItem currentItem = items.get(id);
                // Each item id keeps one list of recording ids; an item listed twice in a
                // recording adds the id twice, which only affects contains, so counts are
                // unchanged. Each row stores a new ReportItem with the same list and the latest
                // name.
                List<Integer> recordingIds = (currentItem == null ? new ArrayList<Integer>() : currentItem.recordingIds);
                recordingIds.add(recording_id);
                items.put(id, new ReportItem(recordingIds, name));
            } while (itemRows.moveToNext());
        }

        try {
            // An empty map returns the empty four-column cursor; finally still closes both
            // cursors.
            if (items.size() == 0)
                return result;
            Iterator<Map.Entry<Integer, ReportItem>> it = items.entrySet().iterator();
            while (it.hasNext()) {

                // loop through all items, set up the variables
                Map.Entry<Integer, ReportItem> entry = it.next();
                int factor_id = entry.getKey();
                String factor_name = entry.getValue().name;
                double sum_matching_snoring = 0;
                int sum_matching_grinding = 0;
                double sum_unmatching_snoring = 0;
                int sum_unmatching_grinding = 0;
                int count_matching_snoring = 0;
                int count_matching_grinding = 0;
                int count_unmatching_snoring = 0;
                int count_unmatching_grinding = 0;

                // The recordings cursor is rewound for each item, so every recording is scored
                // once per item and lands in the matching or the unmatching bin.
                if (recordings.moveToFirst()) {
                    do {
                        // extract scores from the data set
                        int record_grinding_score = Integer.parseInt(recordings.getString(recordings.getColumnIndex("grinding_score")));
                        double record_snoring_score = Double.parseDouble(recordings.getString(recordings.getColumnIndex("snoring_score")));
                        int grinding_total_samples = Integer.parseInt(recordings.getString(recordings.getColumnIndex("grinding_total_samples")));
                        // Snoring is recomputed as snoring_total_minutes over duration times 100,
                        // in floating point because the numerator is cast first: 30 and 120 give
                        // 25.0. Grinding is just grinding_total_samples.
                        double snoring_score = (double)Long.parseLong(recordings.getString(recordings.getColumnIndex("snoring_total_minutes"))) / Long.parseLong(recordings.getString(recordings.getColumnIndex("duration"))) * 100d;
                        double grinding_score = grinding_total_samples;
                        // fall back to the stored scores when the totals are not positive
                        if (record_snoring_score >= 0 && snoring_score <= 0)
                            snoring_score = record_snoring_score;
                        // E.g. a recomputed snoring score of 0 with a stored 12.5 becomes 12.5,
                        // while a negative stored score keeps the recomputed value; grinding
                        // follows the same rule.
                        if (record_grinding_score >= 0 && grinding_score <= 0)
                            grinding_score = record_grinding_score;

                        // decide which bin the score falls into and also update the count variables
                        int recordingId = Integer.parseInt(recordings.getString(recordings.getColumnIndex("_id")));
                        List<Integer> recordingIds = entry.getValue().recordingIds;
                        // Only a score of exactly -1 keeps a recording out of a metric; any other
                        // value, 0 included, is counted.
                        if (grinding_score != -1) {
                            if (recordingIds.contains(recordingId)) {
                                sum_matching_grinding += grinding_score;
                                count_matching_grinding ++;
                            }
                            else {
                                sum_unmatching_grinding += grinding_score;
                                count_unmatching_grinding ++;
                            }
                        }
                        if (snoring_score != -1) {
                            if (recordingIds.contains(recordingId)) {
                                sum_matching_snoring += snoring_score;
                                count_matching_snoring ++;
                            }
                            else {
                                sum_unmatching_snoring += snoring_score;
                                count_unmatching_snoring ++;
                            }
                        }
                    } while (recordings.moveToNext());
                }

                // If there are 3 or more recordings without a factor, and 3 or more with the factor - compare
                double x_grinding_score = -1000, x_snoring_score = -1000;
                // A metric is scored only with at least 3 recordings on each side; 3 with the item
                // and 2 without leaves it at -1000. A row is written if either metric qualifies,
                // so one column can still hold -1000.
                boolean grindingQualifies  = count_unmatching_grinding >= 3 && count_matching_grinding >= 3;
                boolean snoringQualifies   = count_unmatching_snoring >= 3 && count_matching_snoring >= 3;
                if (grindingQualifies) {
                    double avg_matching_grinding = (double)sum_matching_grinding / count_matching_grinding;
                    double avg_non_matching_grinding = (double)sum_unmatching_grinding / count_unmatching_grinding;
                    double x_score;

                    // reports on factors go in one direction (increasing is bad), remedies go in opposite (decreasing is bad)
                    if (isFactors) {
                        // Factors score the relative rise of the average with the item over the
                        // average without it, with 0.9 standing in for a zero average to avoid
                        // dividing by zero: 6 against 4 gives 0.5, so 50; 1.8 against 0 gives
                        // (1.8-0.9)/0.9 = 1, so 100.
                        if (avg_matching_grinding < avg_non_matching_grinding)  // factors used in recordings with lower scores get zero
                            x_score = 0;
                        else
                            x_score = (avg_matching_grinding - (avg_non_matching_grinding == 0 ? 0.9 : avg_non_matching_grinding)) / (avg_non_matching_grinding == 0 ? 0.9 : avg_non_matching_grinding);
                    } else {
                        // Remedies score the relative fall: 2 against 4 gives 1-0.5 = 0.5, so 50,
                        // while 6 against 4 gives -0.5, clamped to 0 below; a zero average without
                        // the remedy yields 0.
                        x_score = (avg_non_matching_grinding != 0 ? 1 - avg_matching_grinding / avg_non_matching_grinding : avg_non_matching_grinding);
                    }
                    x_grinding_score = x_score * 100;
                    if (x_grinding_score  <= 0)    // no grinding score below zero
                        x_grinding_score = 0;
                }
                if (snoringQualifies) {
                    double avg_matching_snoring = sum_matching_snoring / count_matching_snoring;
                    double avg_non_matching_snoring = sum_unmatching_snoring / count_unmatching_snoring;
                    double x_score;
                    if (isFactors) {
                        if (avg_matching_snoring < avg_non_matching_snoring)  // factors used in recordings with lower scores get zero
                            x_score = 0;
                        else
                            x_score = (avg_matching_snoring - (avg_non_matching_snoring == 0 ? 0.9 : avg_non_matching_snoring))/ (avg_non_matching_snoring == 0 ? 0.9 : avg_non_matching_snoring);
                    } else {
                        x_score = (avg_non_matching_snoring != 0 ? 1 - avg_matching_snoring / avg_non_matching_snoring : avg_non_matching_snoring);
                    }
                    x_snoring_score = x_score * 100;
                    // The negated test also turns a NaN result into 0.
                    if (!(x_snoring_score > 0)) // no snoring score below zero
                        x_snoring_score = 0;
                }

                // write to the results cursor if there are some readings for either metric that qualify
                if (grindingQualifies || snoringQualifies) {
                    result.addRow(new Object[]{factor_id, factor_name, x_grinding_score, x_snoring_score});
                }

                // Each processed entry is dropped, so the map is empty once the loop ends.
                it.remove();
            }
        } finally {
            // Both source cursors close whether the loop finishes, returns early or throws; only
            // the built result is handed to the caller.
            itemRows.close();
            if (recordings != null)
                recordings.close();
        }
        return result;
    }
}
