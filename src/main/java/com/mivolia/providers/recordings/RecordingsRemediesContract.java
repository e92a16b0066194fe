package com.mivolia.providers.recordings;

import android.content.Context;
import android.net.Uri;

import com.mivolia.providers.base.ProviderUtils;

/**
 * Contract with the recordings remedies content provider.
 * 
 */
public class RecordingsRemediesContract extends ProviderUtils
{

    /**
     * @param context
     *            The context to fetch the authority from
     * @return The recordings remedies provider's authority
     */
    public static String getAuthority(Context context)
    {
        // Derived from the package name, so it must match the authority the provider is registered
        // under. For example, package "a.b" gives "a.b.recordings-remedies".
        return context.getPackageName() + ".recordings-remedies";
    }

    /**
     * Builds the report URI.
     * 
     * @param context
     *            The context to fetch the authority from
     * @param startTime
     *            The start time of the report
     * @return The report URI with the start time as query parameter
     */
    public static Uri getReportUri(Context context, long startTime)
    {
        // Appends a "report" path segment and the start time as decimal text. For example, 1000
        // gives ".../report?start_time=1000".
        return authorityUri(getAuthority(context)).buildUpon().appendPath("report")
                .appendQueryParameter("start_time", Long.toString(startTime)).build();
    }
}
