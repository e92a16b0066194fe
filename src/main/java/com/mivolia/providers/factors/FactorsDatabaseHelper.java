/*
 * Creates the factors SQLite database and seeds it with the predefined factor names from a
 * string-array resource, one row per entry. SQLiteOpenHelper calls onCreate only when the database
 * file does not yet exist, so edits to the schema or to the array reach only newly created
 * databases.
 */
package com.mivolia.providers.factors;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivolia.R;
import com.mivolia.providers.base.ProviderUtils;

public class FactorsDatabaseHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "factors.sqlite";

    /**
     * Both date columns default to whatever ProviderUtils.sortKeyToString returns for 0, pasted
     * into the SQL text, so the seeded rows, which set only factor, take that default.
     */
    private static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS factors ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "_date_created TEXT NOT NULL DEFAULT " + ProviderUtils.sortKeyToString(0L, true) + ", "
            + "_date_modified TEXT NOT NULL DEFAULT " + ProviderUtils.sortKeyToString(0L, true) + ", "
            + "factor TEXT NOT NULL )";

    /**
     * Kept so onCreate can read the seed array from resources.
     */
    private final Context context;

    public FactorsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context  = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        String[] predefinedFactors = context.getResources().getStringArray(R.array.predefined_factors);
        for (String predefinedFactor : predefinedFactors) {
            ContentValues values = new ContentValues();
            values.put("factor", predefinedFactor);
            db.insert("factors", null, values);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
