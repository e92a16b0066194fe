/*
 * Builds the content URI of one row in the remedies provider and reads that row's "remedy" column
 * through the ProviderUtils helpers.
 */
package com.mivolia.providers.remedies;

import android.content.Context;

import com.mivolia.providers.base.ProviderUtils;

/**
 * Contract with the remedies content provider.
 */
public class RemediesContract extends ProviderUtils {

    public static String getAuthority(Context context) {
        // The authority is the package name plus a suffix, so package a.b gives a.b.remedies.
        return context.getPackageName() + ".remedies";
    }

    /**
     * @return the "remedy" text of the row with the given id, or null if there is no such row
     */
    public static String getName(Context context, long id) {
        return getText(context, itemUri(getAuthority(context), id), "remedy");
    }
}
