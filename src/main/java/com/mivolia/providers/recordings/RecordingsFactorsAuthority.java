/*
 * Builds the recordings-factors authority from the package name, and the report URI that
 * RecordingsProvider answers.
 */
package com.mivolia.providers.recordings;

import android.content.Context;
import android.net.Uri;

import com.mivolia.providers.base.ProviderUtils;

public class RecordingsFactorsAuthority extends ProviderUtils {

    public static String getRecordingsFactorsAuthority(Context context) {
        return context.getPackageName() + ".recordings-factors";
    }

    /**
     * Appends a "report" segment and start_time to the authority URI, so a timestamp of 1000 gives
     * .../report?start_time=1000.
     */
    public static Uri buildReportUri(Context context, long startTimestamp) {
        return authorityUri(getRecordingsFactorsAuthority(context)).buildUpon().appendPath("report")
            .appendQueryParameter("start_time", Long.toString(startTimestamp)).build();
    }
}
