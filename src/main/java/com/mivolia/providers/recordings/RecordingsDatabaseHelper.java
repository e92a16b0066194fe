/*
 * Opens the recordings.sqlite database at schema version 10 and keeps its seven tables current
 * through the platform SQLiteOpenHelper callbacks. When no database exists, the framework calls
 * onCreate, which runs each table's CREATE statement. When the stored version is lower, it calls
 * onUpgrade instead, which replays only the steps that version lacks. Both paths share the same
 * CREATE strings, so verification tables added during an upgrade get exactly the fresh-install
 * layout. Most child tables refer to a recording through a plain recording_id column, and no
 * foreign key is declared anywhere.
 */
package com.mivolia.providers.recordings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivolia.providers.base.ProviderUtils;

/**
 * Helper class to open and create the recordings tables.
 * 
 */
public class RecordingsDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Schema for a fresh install. It must end with the same columns the upgrade steps add, so
     * every change here needs a matching branch in onUpgrade. The two date columns default to
     * sortKeyToString(0, true). The three score columns default to -1, as the upgrade steps do.
     */
    private static final String recordingsTableSql = "CREATE TABLE IF NOT EXISTS recordings"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", duration INTEGER NOT NULL DEFAULT 0, favorite INTEGER NOT NULL DEFAULT 0, root_folder TEXT NOT NULL, "
            + "grinding_folder TEXT NOT NULL, snoring_folder TEXT NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0, number_vibrations_received INTEGER NOT NULL DEFAULT 0, number_vibrations_sent INTEGER NOT NULL DEFAULT 0, "
            + "times_vibration LONGTEXT NOT NULL DEFAULT '' ,"
            + " session INTEGER NOT NULL, memory_size BIGINT NOT NULL DEFAULT 22,"
            + "grinding_total_samples INTEGER NOT NULL DEFAULT 0, snoring_total_minutes BIGINT NOT NULL DEFAULT 0, sleep_score INTEGER NOT NULL DEFAULT -1, snoring_score INTEGER NOT NULL DEFAULT -1, movement_file_path TEXT NOT NULL, "
            + "movement_graph_array LONGTEXT NOT NULL DEFAULT -1, movement_array LONGTEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", not_dropped_by_accelerometer INTEGER NOT NULL DEFAULT 0, dropped_by_accelerometer INTEGER NOT NULL DEFAULT 0, "
            + "dropped_by_silence INTEGER NOT NULL DEFAULT 0, not_dropped_by_silence INTEGER NOT NULL DEFAULT 0,"
            + " snoring_verified INTEGER NOT NULL DEFAULT 0, grinding_verified INTEGER NOT NULL DEFAULT 0, sensitivity INTEGER NOT NULL DEFAULT 5, grinding_sensitivity INTEGER NOT NULL DEFAULT 4, grinding_score INTEGER NOT NULL DEFAULT -1 )";

    /**
     * Each row points at its recording through recording_id; duration, assessment and file_path
     * have no default, so an insert must supply them or SQLite rejects the row under NOT NULL.
     */
    private static final String grindingFilesTableSql = "CREATE TABLE IF NOT EXISTS grinding_files"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", recording_id INTEGER NOT NULL, duration INTEGER NOT NULL, underlying_events INTEGER NOT NULL DEFAULT 1,"
            + "sample_name TEXT, assessment REAL NOT NULL, file_path TEXT NOT NULL, waveform_file_path TEXT, favorite INTEGER NOT NULL DEFAULT 0, memory_size LONG NOT NULL DEFAULT 0) ";

    /**
     * Same shape as grinding_files, except that average_amplitude and number_events, both
     * defaulting to 0, take the place of underlying_events; recording_id, duration, assessment and
     * file_path again must be given on insert.
     */
    private static final String snoringFilesTableSql = "CREATE TABLE IF NOT EXISTS snoring_files"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", recording_id INTEGER NOT NULL, duration INTEGER NOT NULL, assessment REAL NOT NULL, file_path TEXT NOT NULL, "
            + "sample_name TEXT, waveform_file_path TEXT, favorite INTEGER NOT NULL DEFAULT 0, memory_size LONG NOT NULL DEFAULT 0, average_amplitude REAL NOT NULL DEFAULT 0, number_events INTEGER NOT NULL DEFAULT 0 ) ";

    /**
     * A verification belongs to one recording; the two scores, snoring_time and
     * snoring_or_grinding start at -1, while the two file counters and completed start at 0 until
     * the row is updated.
     */
    private static final String verificationsTableSql = "CREATE TABLE IF NOT EXISTS verifications"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", recording_id INTEGER NOT NULL, snoring_score INTEGER NOT NULL DEFAULT -1, grinding_score INTEGER NOT NULL DEFAULT -1, snoring_time INTEGER NOT NULL DEFAULT -1, "
            + "number_of_files_verified INTEGER NOT NULL DEFAULT 0, number_of_files INTEGER NOT NULL DEFAULT 0, "
            + "snoring_or_grinding INTEGER NOT NULL DEFAULT -1, completed INTEGER NOT NULL DEFAULT 0  )";

    /**
     * Links a file_id to a verification_id, with verified starting at -1; no column records
     * whether file_id points into snoring_files or grinding_files.
     */
    private static final String verificationFilesTableSql = "CREATE TABLE IF NOT EXISTS verification_files"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", file_id INTEGER NOT NULL, verification_id INTEGER NOT NULL, verified INTEGER NOT NULL DEFAULT -1  )";

    /**
     * Factors attached to a recording: factor_id and the factor text are required, and checked
     * starts at 1.
     */
    private static final String recordingsFactorsTableSql = "CREATE TABLE IF NOT EXISTS recordings_factors"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", recording_id INTEGER NOT NULL, factor_id INTEGER NOT NULL, checked INTEGER NOT NULL DEFAULT 1, factor TEXT NOT NULL ) ";

    /**
     * Mirrors recordings_factors for remedies, with remedy_id and remedy text required.
     */
    private static final String recordingsRemediesTableSql = "CREATE TABLE IF NOT EXISTS recordings_remedies"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", recording_id INTEGER NOT NULL, remedy_id INTEGER NOT NULL, checked INTEGER NOT NULL DEFAULT 1, remedy TEXT NOT NULL ) ";

    /**
     * Constructor.
     * 
     * @param context
     *            The context to create the database under.
     */
    public RecordingsDatabaseHelper(Context context)
    {
        // Raising this number makes the framework call onUpgrade on existing installs, so every
        // new version needs its own block there, while new installs only run onCreate.
        super(context, "recordings.sqlite", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // No table declares a foreign key, so the order of these statements does not matter, and
        // IF NOT EXISTS keeps a rerun from failing on a table already present.
        db.execSQL(recordingsTableSql);
        db.execSQL(grindingFilesTableSql);
        db.execSQL(snoringFilesTableSql);
        db.execSQL(recordingsFactorsTableSql);
        db.execSQL(recordingsRemediesTableSql);
        db.execSQL(verificationsTableSql);
        db.execSQL(verificationFilesTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The blocks are independent ifs, not else-ifs, so an old file falls through every later
        // block; for example, oldVersion 1 runs all of them, while oldVersion 3 skips this block
        // and the next, which test for equality, and starts at the ID columns.
        if (oldVersion == 1)
        {
            // upgrading from version 1 -- add the grinding_total_samples and the snoring_total_minutes columns to the
            // recordings table
            db.execSQL("ALTER TABLE recordings ADD grinding_total_samples INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE recordings ADD snoring_total_minutes BIGINT NOT NULL DEFAULT 0");
        }
        // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given, so each
        // NOT NULL column added here and below carries a DEFAULT, which existing rows take.
        if (oldVersion == 1 || oldVersion == 2)
        {
            // upgrading from version 1 or 2 -- add the 4 accelerometer and silence drop columns
            db.execSQL("ALTER TABLE recordings ADD dropped_by_accelerometer REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE recordings ADD dropped_by_silence REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE recordings ADD not_dropped_by_silence REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE recordings ADD not_dropped_by_accelerometer REAL NOT NULL DEFAULT 0");
        }
        // Factor and remedy rows already in these tables get 0 as their new ID.
        if (oldVersion < 4)
        {
            // factors and remedies now have an ID, add it
            db.execSQL("ALTER TABLE recordings_factors ADD factor_id INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE recordings_remedies ADD remedy_id INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion < 5)
        {
            // keep track of the vibrations per recording
            db.execSQL("ALTER TABLE recordings ADD number_vibrations_sent INTEGER NOT NULL DEFAULT 0 ");
            db.execSQL("ALTER TABLE recordings ADD number_vibrations_received INTEGER NOT NULL DEFAULT 0 ");
            db.execSQL("ALTER TABLE recordings ADD times_vibration LONGTEXT NOT NULL DEFAULT '' ");
        }
        // The default is spliced into the statement text from ProviderUtils.sortKeyToString(0,
        // true), the same expression the fresh-install schema uses for movement_array.
        if (oldVersion < 6)
        {
            // add the movement file path and the movement array
            final String movementFilePathSql = "ALTER TABLE recordings ADD movement_file_path TEXT DEFAULT "
                    + ProviderUtils.sortKeyToString(0, true);
            final String movementArraySql = "ALTER TABLE recordings ADD movement_array LONGTEXT DEFAULT "
                    + ProviderUtils.sortKeyToString(0, true);

            db.execSQL(movementFilePathSql);
            db.execSQL(movementArraySql);
        }
        // Trace for oldVersion 6: this block runs, then the sensitivity, movement graph and
        // verification blocks, adding sleep_score, sensitivity, movement_graph_array, the two
        // verification tables and five more columns.
        if (oldVersion < 7)
        {
            // add the sleep score
            db.execSQL("ALTER TABLE recordings ADD sleep_score INTEGER NOT NULL DEFAULT -1 ");
        }
        // Recordings stored before this version get sensitivity 5, the same default a fresh
        // install uses.
        if (oldVersion < 8)
        {
            // keep track of the sensitivity per recording
            db.execSQL("ALTER TABLE recordings ADD sensitivity INTEGER NOT NULL DEFAULT 5");
        }
        if (oldVersion < 9)
        {
            // add the movement graph array
            db.execSQL("ALTER TABLE recordings ADD movement_graph_array LONGTEXT NOT NULL DEFAULT -1 ");
        }
        // Reusing the CREATE strings makes the new tables match a fresh install, and sample_name
        // is added as nullable, so it needs no default.
        if(oldVersion < 10)
        {
            //and now support verifications
            db.execSQL(verificationsTableSql);
            db.execSQL(verificationFilesTableSql);
            db.execSQL("ALTER TABLE snoring_files ADD sample_name TEXT ");
            db.execSQL("ALTER TABLE grinding_files ADD sample_name TEXT ");
            db.execSQL("ALTER TABLE recordings ADD snoring_verified INTEGER NOT NULL DEFAULT 0 ");
            db.execSQL("ALTER TABLE recordings ADD grinding_verified INTEGER NOT NULL DEFAULT 0 ");
            //simply because this column did not exist
            db.execSQL("ALTER TABLE recordings ADD grinding_sensitivity INTEGER NOT NULL DEFAULT 4");
        }
    }

}
