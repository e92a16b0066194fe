/*
 * Builds the verifications authority by appending ".verifications" to the package name;
 * RecordingsProvider registers the verifications table under it.
 */
package com.mivolia.providers.verifications;

import android.content.Context;

import com.mivolia.providers.base.ProviderUtils;

public class VerificationsAuthority extends ProviderUtils {

    /**
     * Returns verifications authority
     */
    public static String getVerificationsAuthority(Context context) {
        return context.getPackageName() + ".verifications";
    }
}
