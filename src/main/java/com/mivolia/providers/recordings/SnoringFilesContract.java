package com.mivolia.providers.recordings;

import android.content.Context;

public class SnoringFilesContract extends RecordingsFilesAuthority
{

    /**
     * @param context
     *            The context to fetch the authority from
     * @return The snoring files' authority
     */
    public static String getAuthority(Context context)
    {
        // Built from the package name, so each package name gets its own snoring-files authority.
        return context.getPackageName() + ".snoring-files";
    }

}
