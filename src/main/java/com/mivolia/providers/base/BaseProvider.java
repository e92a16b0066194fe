/*
 * A generic SQLite-backed ContentProvider in which each authority maps to one table. A static
 * registry, shared by every subclass in the process, stores a TableInfo per authority and teaches
 * one UriMatcher two patterns for it: the bare authority for the whole table and authority/# for
 * one row. Each CRUD method matches the URI, resolves the table from the authority, and for row
 * URIs adds an _id condition from the last path segment. Tables must be registered before any URI
 * for them matches, and the database helper is made by the subclass on first use.
 */
package com.mivolia.providers.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseProvider extends ContentProvider {
    private static final String TAG = BaseProvider.class.getName();
    /**
     * Static, so registrations made through any subclass are visible to all of them.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final Map<String, TableInfo> tableInfos = new HashMap<String, TableInfo>();
    private SQLiteOpenHelper openHelper;

    public static void addTable(String authority, String tableName, String defaultOrder) {
        TableInfo tableInfo = new TableInfo(tableName, defaultOrder);
        registerTable(authority, tableInfo);
    }

    public static void registerTable(String authority, TableInfo tableInfo) {
        tableInfos.put(authority, tableInfo);
        uriMatcher.addURI(authority, null, tableInfo.dirCode);
        uriMatcher.addURI(authority, "#", tableInfo.itemCode);
    }

    protected abstract SQLiteOpenHelper createOpenHelper();

    protected SQLiteOpenHelper getOpenHelper() {
        // Created on first use rather than in onCreate, which returns true without touching the
        // database.
        if (this.openHelper == null) this.openHelper = createOpenHelper();
        return this.openHelper;
    }

    protected String getTableName(Uri uri) {
        final TableInfo table = tableInfos.get(uri.getAuthority());
        return (table == null) ? null : table.tableName;
    }

    protected String getDefaultOrder(Uri uri) {
        final TableInfo table = tableInfos.get(uri.getAuthority());
        return (table == null) ? null : table.defaultOrder;
    }

    protected int matchUri(Uri uri) {
        return uriMatcher.match(uri);
    }

    protected final boolean isItemUri(Uri uri) {
        return isItemMatch(matchUri(uri));
    }

    protected final boolean isItemMatch(int match) {
        return TableInfo.isItemCode(match);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        // Unmatched URIs give null, dir codes give the table MIME type and item codes the row MIME
        // type.
        if (match == UriMatcher.NO_MATCH) return null;
        else if (TableInfo.isDirCode(match)) return ProviderUtils.dirMimeType(uri.getAuthority());
        else if (TableInfo.isItemCode(match)) return ProviderUtils.itemMimeType(uri.getAuthority());
        else return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        // An unmatched URI returns -1 rather than 0 rows.
        if (match == UriMatcher.NO_MATCH) return -1;

        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int rows = 0;
        if (TableInfo.isDirCode(match)) {
            rows = db.delete(getTableName(uri), selection, selectionArgs);
        }
        else {
            String fullSelection;
            fullSelection = BaseColumns._ID + "=" + uri.getLastPathSegment();
            if (selection != null) fullSelection += " AND (" + selection + ")";
            rows = db.delete(getTableName(uri), fullSelection, selectionArgs);
        }

        // Observers are notified when rows were deleted, and also whenever no selection was given,
        // even if nothing was deleted.
        if (rows > 0 || selection == null)
            getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        // Only the table URI accepts inserts; a row URI returns null.
        if (match == UriMatcher.NO_MATCH || !TableInfo.isDirCode(match)) return null;

        long now = System.currentTimeMillis();
        // Set date created and date modified to the current time if not present
        String[] dateCols = {
                "_date_created",
                "_date_modified"
        };
        // Missing timestamps get the current time as a 20-digit zero-padded string from
        // sortKeyToString, so text order follows time order; values the caller supplied are kept.
        for (String dateCol : dateCols) {
            if (!values.containsKey(dateCol))
                values.put(dateCol, ProviderUtils.sortKeyToString(now));
        }

        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        final long rowId = db.insert(getTableName(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null result.
        if (rowId < 0) return null;

        Uri result = ContentUris.withAppendedId(ProviderUtils.baseUri(uri.getAuthority()), rowId);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) return null;

        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(getTableName(uri));
        // Row URIs restrict the query through appendWhere, and the builder combines the caller's
        // selection with it using AND.
        if (!TableInfo.isDirCode(match)) builder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());

        // A null or empty sort order falls back to the order registered for the table.
        String orderBy = (TextUtils.isEmpty(sortOrder)) ? getDefaultOrder(uri) : sortOrder;
        Cursor result = builder.query(getOpenHelper().getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        if (result != null) {
            // Ties the cursor to the query URI so notifyChange calls from later writes can make
            // loaders reload.
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) return -1;

        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();

        // Only _date_modified is refreshed on update; _date_created keeps its stored value.
        if (!values.containsKey("_date_modified"))
            values.put("_date_modified", ProviderUtils.sortKeyToString(System.currentTimeMillis()));

        int rows = 0;
        if (TableInfo.isDirCode(match)) {
            rows = db.update(getTableName(uri), values, selection, selectionArgs);
        }
        else {
            String fullSelection = BaseColumns._ID + "=" + uri.getLastPathSegment();
            if (selection != null) fullSelection += " AND (" + selection + ")";
            rows = db.update(getTableName(uri), values, fullSelection, selectionArgs);
        }
        // Unlike delete, update notifies only when at least one row changed.
        if (rows > 0) getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /**
     * Codes come from one static counter, so the first table gets dir code 0 and item code 1, the
     * second 2 and 3, and no two tables share a code. The static lists let any matched code be
     * classified without knowing its table.
     */
    public static class TableInfo {
        private final static List<Integer> dirCodes = new ArrayList<Integer>();
        private final static List<Integer> itemCodes = new ArrayList<Integer>();
        private static int nextCode = 0;

        public static int allocateCode() {
            return nextCode++;
        }

        public static final boolean isDirCode(int code) {
            return dirCodes.contains(code);
        }

        public static final boolean isItemCode(int code) {
            return itemCodes.contains(code);
        }

        public final String tableName;
        public final String defaultOrder;
        private final int dirCode;
        private final int itemCode;

        public TableInfo(String tableName, String defaultOrder) {
            this.tableName = tableName;
            this.defaultOrder = defaultOrder;
            this.dirCode = allocateCode();
            this.itemCode = allocateCode();

            dirCodes.add(dirCode);
            itemCodes.add(itemCode);
        }
    }
}
