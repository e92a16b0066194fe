/*
 * Builds the recordings-files authority by appending ".recordings-files" to the package name;
 * RecordingsProvider calls the inherited authorityUri through this class.
 */
package com.mivolia.providers.recordings;

import android.content.Context;

import com.mivolia.providers.base.ProviderUtils;

public class RecordingsFilesAuthority extends ProviderUtils {

    public static String getRecordingsFilesAuthority(Context context){
        return context.getPackageName() + ".recordings-files";
    }

}
