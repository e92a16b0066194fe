/*
 * Builds the grinding-files authority by appending ".grinding-files" to the package name.
 */
package com.mivolia.providers.recordings;

import android.content.Context;

public class GrindingFilesAuthority extends RecordingsFilesAuthority {

    public static String getGrindingFilesAuthority(Context context) {
        return context.getPackageName() + ".grinding-files";
    }
}
