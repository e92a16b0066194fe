/*
 * Builds the verification-samples authority by appending ".verification_samples" to the package
 * name; RecordingsProvider registers the verification_files table under it.
 */
package com.mivolia.providers.verifications;

import android.content.Context;

import com.mivolia.providers.recordings.SnoringFilesContract;

public class VerificationSamplesAuthority extends SnoringFilesContract {

    /**
     * Returns verification samples authority
     */
    public static String getVerificationSamplesAuthority(Context context) {
        return context.getPackageName() + ".verification_samples";
    }
}
