/*
 * Exposes the remedies table through the shared base provider, backed by RemediesDatabaseHelper.
 */
package com.mivolia.providers.remedies;

import android.database.sqlite.SQLiteOpenHelper;

import com.mivolia.providers.base.BaseProvider;

/**
 * The remedies content provider.
 * 
 */
public class RemediesProvider extends BaseProvider
{

    @Override
    protected SQLiteOpenHelper createOpenHelper()
    {
        return new RemediesDatabaseHelper(getContext());
    }

    @Override
    public boolean onCreate()
    {
        // The table is registered under the remedies authority before the base onCreate runs.
        addTable(RemediesContract.getAuthority(getContext()), "remedies", "_date_created");
        return super.onCreate();
    }

}
