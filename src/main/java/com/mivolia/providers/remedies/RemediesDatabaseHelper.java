package com.mivolia.providers.remedies;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivolia.R;
import com.mivolia.providers.base.ProviderUtils;

/**
 * Helper class to open and create the remedies table.
 * 
 */
public class RemediesDatabaseHelper extends SQLiteOpenHelper
{
    private static final String remediesTableSql = "CREATE TABLE IF NOT EXISTS remedies"
            + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, _date_created TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true)
            + ", _date_modified TEXT NOT NULL DEFAULT "
            + ProviderUtils.sortKeyToString(0, true) + ", remedy TEXT NOT NULL )";

    private final Context context;

    /**
     * Constructor.
     * 
     * @param context
     *            The context to create the database under.
     */
    public RemediesDatabaseHelper(Context context)
    {
        // Version 1. onUpgrade has no steps, so raising this number alone leaves existing
        // databases with their old schema.
        super(context, "remedies.sqlite", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(remediesTableSql);

        // fill the remedies table with predefined remedies
        String[] remedies = context.getResources().getStringArray(R.array.predefined_remedies);
        for (String remedy : remedies)
        {
            ContentValues values = new ContentValues();
            // Only "remedy" is set. _id and both date columns take their table defaults.
            values.put("remedy", remedy);
            db.insert("remedies", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // nothing to do, we're on version 1
    }

}
