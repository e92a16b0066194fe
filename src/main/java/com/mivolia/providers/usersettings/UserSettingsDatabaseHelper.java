/*
 * Creates and opens the SQLite file behind the user settings provider, which holds one table of
 * key and value rows. SQLiteOpenHelper calls onCreate only when the database file is first made,
 * and the statement also uses IF NOT EXISTS. Both timestamp columns default to the string that
 * ProviderUtils.sortKeyToString gives for 0.
 */
package com.mivolia.providers.usersettings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.mivolia.providers.base.ProviderUtils;

public class UserSettingsDatabaseHelper extends SQLiteOpenHelper {

    public static final class Tables {
        public static final String USER_SETTINGS = "user_settings";
    }

    private static final int VERSION = 1;
    private static final String DATABASE_FILENAME = "user-settings.sqlite";

    /**
     * key is NOT NULL but has no UNIQUE constraint, so the same key can appear in several rows;
     * value may be null.
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS " + Tables.USER_SETTINGS + " ( " +
                BaseColumns._ID +   " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "_date_created" +   " TEXT NOT NULL DEFAULT " + ProviderUtils.sortKeyToString(0, true) + ", " +
                "_date_modified" +  " TEXT NOT NULL DEFAULT " + ProviderUtils.sortKeyToString(0, true) + ", " +
                "key" +             " TEXT NOT NULL, " +
                "value" +           " TEXT" +
                ")";

    public UserSettingsDatabaseHelper(Context context) {
        super(context, DATABASE_FILENAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Runs when VERSION is higher than the version stored in the file; as written it leaves the
     * existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
