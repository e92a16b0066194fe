package com.mivolia.providers.factors;

import android.content.Context;
import android.database.Cursor;

import com.mivolia.providers.base.ProviderUtils;

/**
 * Contract with the factors content provider.
 */
public class FactorNames extends ProviderUtils {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".factors";
    }

    /**
     * @return the "factor" text of the row with the given id, or null if there is no such row
     */
    public static String getName(Context context, long id) {
        Cursor c = context.getContentResolver().query(itemUri(getAuthority(context), id),
                new String[]{"factor"}, null, null, null);
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
