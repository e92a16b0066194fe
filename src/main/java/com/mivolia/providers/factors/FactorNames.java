/*
 * Builds the content URI of one row in the factors provider and reads that row's "factor" column
 * through the ProviderUtils helpers.
 */
package com.mivolia.providers.factors;

import android.content.Context;

import com.mivolia.providers.base.ProviderUtils;

/**
 * Contract with the factors content provider.
 */
public class FactorNames extends ProviderUtils {

    public static String getAuthority(Context context) {
        // The authority is the package name plus a suffix, so package a.b gives a.b.factors.
        return context.getPackageName() + ".factors";
    }

    /**
     * @return the "factor" text of the row with the given id, or null if there is no such row
     */
    public static String getName(Context context, long id) {
        return getText(context, itemUri(getAuthority(context), id), "factor");
    }
}
