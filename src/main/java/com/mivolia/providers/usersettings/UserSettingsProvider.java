/*
 * Exposes the user settings table through a content provider built on BaseProvider. onCreate
 * registers the table under the package-derived authority before the base onCreate runs, and
 * createOpenHelper supplies the database helper. insert, update, query and delete are each
 * synchronized on the provider instance and pass straight to the base class, so on one provider
 * these calls never overlap.
 */
package com.mivolia.providers.usersettings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivolia.providers.base.BaseProvider;

/**
 * Allows read/write of user settings
 */
public class UserSettingsProvider extends BaseProvider {
    @Override
    public boolean onCreate() {
        addTable(UserSettingsAuthority.getAuthority(getContext()), UserSettingsDatabaseHelper.Tables.USER_SETTINGS, null);
        return super.onCreate();
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper() {
        return new UserSettingsDatabaseHelper(getContext());
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return super.insert(uri, values);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return super.update(uri, values, selection, selectionArgs);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }
}
