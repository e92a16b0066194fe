/*
 * Builds the content provider authority for user settings by adding a fixed suffix to the app's
 * package name.
 */
package com.mivolia.providers.usersettings;

import android.content.Context;

import com.mivolia.providers.base.ProviderUtils;

public class UserSettingsAuthority extends ProviderUtils {
    public static String getAuthority(Context c) {
        return c.getPackageName() + ".user-settings";
    }
}
