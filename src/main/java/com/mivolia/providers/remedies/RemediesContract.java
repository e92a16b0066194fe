package com.mivolia.providers.remedies;

import android.content.Context;
import android.database.Cursor;

import com.mivolia.providers.base.ProviderUtils;

/**
 * Contract with the remedies content provider.
 */
public class RemediesContract extends ProviderUtils {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".remedies";
    }

    /**
     * @return the "remedy" text of the row with the given id, or null if there is no such row
     */
    public static String getName(Context context, long id) {
        Cursor c = context.getContentResolver().query(itemUri(getAuthority(context), id),
                new String[]{"remedy"}, null, null, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
