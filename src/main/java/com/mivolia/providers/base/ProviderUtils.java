/*
 * Helpers for provider URIs, MIME types and zero-padded sort keys, plus a one-column read through
 * the ContentResolver.
 */
package com.mivolia.providers.base;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderUtils implements BaseColumns {
    public static final String TRUE_STRING = Boolean.TRUE.toString();
    public static final String FALSE_STRING = Boolean.FALSE.toString();

    public static final String sortKeyToString(long sortKey) {
        return sortKeyToString(sortKey, false);
    }

    public static final String sortKeyToString(long sortKey, boolean escape) {
        // Zero-pads to 20 digits so that string order of non-negative values follows numeric
        // order: 42 becomes "00000000000000000042" and sorts before 1000, "00000000000000001000".
        // With escape, the text is quoted for direct use in SQL.
        String formatted = String.format("%020d", sortKey);
        return escape ? DatabaseUtils.sqlEscapeString(formatted) : formatted;
    }

    public static final String dirMimeType(String authority) {
        return "vnd.android.cursor.dir/vnd." + authority;
    }

    public static final String itemMimeType(String authority) {
        return "vnd.android.cursor.item/vnd." + authority;
    }

    public static final Uri authorityUri(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .build();
    }

    public static final Uri baseUri(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .build();
    }

    public static final Uri itemUri(String authority, long itemId) {
        return ContentUris.withAppendedId(baseUri(authority), itemId);
    }

    /**
     * @return the text in the column of the row at the uri, or null if there is no such row
     */
    public static String getText(Context context, Uri uri, String column) {
        Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (c == null) return null;
        try {
            // Only the first row is read, and the cursor is closed in finally even if reading
            // throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
