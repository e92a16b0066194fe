/*
 * Exposes the factors table through BaseProvider: onCreate registers it under the FactorNames
 * authority, sorted by _date_created, before the base setup runs.
 */
package com.mivolia.providers.factors;

import android.database.sqlite.SQLiteOpenHelper;

import com.mivolia.providers.base.BaseProvider;

public class FactorsProvider extends BaseProvider {

    @Override
    protected SQLiteOpenHelper createOpenHelper() {
        return new FactorsDatabaseHelper(getContext());
    }

    @Override
    public boolean onCreate() {
        addTable(FactorNames.getAuthority(getContext()), "factors",
            "_date_created");
        return super.onCreate();
    }
}
