/*
 * Builds the recordings authority by appending ".recordings" to the package name;
 * RecordingsProvider registers the recordings table under it.
 */
package com.mivolia.providers.recordings;

import android.content.Context;

import com.mivolia.providers.base.ProviderUtils;

public class RecordingsAuthority extends ProviderUtils{
    /**
     * Returns recordings authority
     */
    public static String getRecordingsAuthority(Context context) {
        return context.getPackageName() + ".recordings";
    }
}
