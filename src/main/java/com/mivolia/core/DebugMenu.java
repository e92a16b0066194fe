/*
 * Decides whether a debug popup menu may be offered and builds it. createDebugMenu first calls
 * hasValidSignature, which compares each signing certificate of the installed package with the
 * hex-character arrays in validSignatures, then hasValidAndroidId, which compares the device's
 * Settings.Secure ANDROID_ID with validAndroidIds; both must match or it returns null. When
 * allowed, it inflates a menu resource anchored to the given view and handles three item ids:
 * sending a share intent with a log subject, showing a clear-logs toast, and opening this app's
 * system details screen. Every member is static, and the two fixed whitelists are the only state.
 */
package com.mivolia.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.mivolia.R;

import java.util.Arrays;
import java.util.Date;

/**
 * Has no instance fields and declares no constructor, so it is used through its static members.
 */
public class DebugMenu {
    // Signing certificates (hex chars) allowed to open the debug menu
    public static final char[][] validSignatures = new char[][]{
        {'3', '0', '8', '2', '0', '2', 'c', '1', '3', '0', '8', '2', '0', '1', 'a', '9', 'a', '0', '0', '3', '0', '2', '0',
            '1', '0', '2', '0', '2', '0', '4', '3', '1', '4', '2', '3', 'e', '9', 'b', '3', '0', '0', 'd', '0', '6', '0', '9',
            '2', 'a', '8', '6', '4', '8', '8', '6', 'f', '7', '0', 'd', '0', '1', '0', '1', '0', 'b', '0', '5', '0', '0', '3',
            '0', '1', '0', '3', '1', '0', 'e', '3', '0', '0', 'c', '0', '6', '0', '3', '5', '5', '0', '4', '0', 'b', '1', '3',
            '0', '5', '4', '4', '6', '5', '6', '2', '7', '5', '6', '7', '3', '0', '2', '0', '1', '7', '0', 'd', '3', '1', '3',
            '3', '3', '0', '3', '5', '3', '1', '3', '8', '3', '1', '3', '4', '3', '1', '3', '2', '3', '5', '3', '4', '5', 'a',
            '1', '8', '0', 'f', '3', '3', '3', '0', '3', '1', '3', '1', '3', '0', '3', '9', '3', '1', '3', '9', '3', '1', '3',
            '4', '3', '1', '3', '2', '3', '5', '3', '4', '5', 'a', '3', '0', '1', '0', '3', '1', '0', 'e', '3', '0', '0', 'c',
            '0', '6', '0', '3', '5', '5', '0', '4', '0', 'b', '1', '3', '0', '5', '4', '4', '6', '5', '6', '2', '7', '5', '6',
            '7', '3', '0', '8', '2', '0', '1', '2', '2', '3', '0', '0', 'd', '0', '6', '0', '9', '2', 'a', '8', '6', '4', '8',
            '8', '6', 'f', '7', '0', 'd', '0', '1', '0', '1', '0', '1', '0', '5', '0', '0', '0', '3', '8', '2', '0', '1', '0',
            'f', '0', '0', '3', '0', '8', '2', '0', '1', '0', 'a', '0', '2', '8', '2', '0', '1', '0', '1', '0', '0', '9', '1',
            'a', 'b', '5', '7', '1', '9', '6', '5', '7', '9', '2', '9', '4', '9', '6', 'c', 'd', '5', '5', 'e', '5', '0', '3',
            'b', 'b', '0', '8', '4', '8', '4', 'e', 'f', 'f', '8', '5', '1', 'f', '4', '3', '2', 'c', '8', '0', '9', '8', 'f',
            'b', '6', 'a', '8', 'f', '5', '7', 'b', '3', '4', 'b', '4', 'e', '1', '0', '3', '1', '6', 'b', '5', 'b', '9', '1',
            '6', 'f', '2', 'c', 'c', '4', '8', '8', '6', '8', 'd', '5', '9', '6', '3', '8', '0', 'a', '1', 'e', '6', '3', 'f',
            '4', '7', '0', 'f', '2', '3', '5', '5', '3', '5', 'c', '0', '9', 'c', 'b', '9', '1', 'a', 'a', '3', '8', '4', '1',
            '4', '5', '7', '3', '6', '1', 'f', 'f', 'f', '6', 'b', '1', '1', '8', '6', '3', '7', '7', '7', '9', '9', '3', '4',
            '5', '4', 'f', '7', '7', '8', 'a', 'c', '2', '0', '9', '1', '6', 'b', '1', '8', 'd', 'f', '2', 'd', '8', 'c', '5',
            'b', '5', 'a', 'a', 'd', 'b', '0', '3', '8', '4', '9', '6', '3', '0', 'b', 'e', '0', '0', '7', '7', '8', '2', '0',
            'e', '4', 'b', '7', '3', '6', '4', '3', 'a', 'd', '4', 'c', '0', '4', 'b', 'a', '1', '0', '7', '9', '6', 'b', '3',
            'd', '6', 'b', 'b', '5', '3', '8', 'f', '0', '2', '7', '5', '6', '7', 'a', '6', '0', 'c', 'f', '5', 'd', 'b', '4',
            '5', '4', '7', 'd', '6', '0', '8', '5', 'e', '1', 'b', 'f', '9', '6', 'd', '7', 'c', '8', '8', 'b', '9', 'f', '2',
            'e', 'c', '9', '4', '1', 'f', '7', '2', '8', 'e', 'b', '3', 'b', 'e', '2', '3', 'd', 'a', '9', '1', '4', 'd', 'f',
            'c', '9', 'f', 'c', '5', 'b', 'a', 'c', '2', 'f', '8', 'c', '8', 'c', '8', '8', '4', '9', '2', '5', '8', '8', 'c',
            'c', 'e', '6', 'a', 'e', '5', 'b', '4', 'c', '3', 'e', '2', 'b', '2', '7', '2', '6', '7', '6', '4', 'b', 'a', '3',
            '6', '5', '7', '6', '7', '4', '2', 'a', '8', 'e', '5', 'e', 'b', '8', 'a', 'e', '3', '3', 'b', '8', '6', '2', '0',
            'e', '6', 'f', '5', '8', 'c', '5', 'e', 'f', '1', '5', 'b', 'd', '4', 'd', '6', '0', '5', 'c', 'a', 'e', 'b', '2',
            '7', '8', '9', 'e', '1', 'c', 'a', '3', 'e', '6', 'f', '8', '2', '2', '4', '3', '6', '4', '1', 'd', 'd', '1', '0',
            '0', '7', '4', 'b', 'a', 'a', 'e', '8', '2', '9', '9', '1', '7', '4', '5', '8', '9', 'f', '8', '3', 'b', '0', '7',
            'a', '0', '7', '3', '9', '6', '9', '2', '1', 'a', '9', '0', 'b', 'f', 'c', '8', '1', '3', 'f', '4', '4', '1', '5',
            'b', '1', '0', '5', 'c', '7', '8', 'e', 'b', 'e', 'e', '6', '4', 'a', '3', '1', '9', '5', '1', 'f', 'f', '3', '9',
            '6', 'f', 'a', '7', 'f', '0', '7', 'd', '5', '4', '3', '5', 'e', 'e', '9', '4', '7', '5', '8', '2', '0', 'f', 'e',
            'b', '1', 'a', 'd', '3', '4', '6', '3', '3', '0', 'e', 'a', '6', 'c', 'b', '1', '5', 'a', 'f', 'f', 'b', '2', '1',
            '5', '0', 'a', '3', '0', '2', '0', '3', '0', '1', '0', '0', '0', '1', 'a', '3', '2', '1', '3', '0', '1', 'f', '3',
            '0', '1', 'd', '0', '6', '0', '3', '5', '5', '1', 'd', '0', 'e', '0', '4', '1', '6', '0', '4', '1', '4', '7', 'c',
            '0', '4', '8', 'c', 'd', 'e', '7', '7', '2', '9', '6', '7', '9', 'f', 'b', '9', 'a', 'e', '6', '2', '6', '0', 'a',
            '1', 'a', 'c', 'c', '8', 'f', '9', 'c', 'd', '4', 'd', 'a', 'c', '6', '1', '3', '0', '0', 'd', '0', '6', '0', '9',
            '2', 'a', '8', '6', '4', '8', '8', '6', 'f', '7', '0', 'd', '0', '1', '0', '1', '0', 'b', '0', '5', '0', '0', '0',
            '3', '8', '2', '0', '1', '0', '1', '0', '0', '1', '7', '8', 'd', 'e', '3', '8', 'a', '6', 'd', 'c', '8', 'f', 'c',
            '9', '2', 'b', 'f', '9', 'c', '2', '7', 'd', '5', '8', '2', '2', 'c', '9', 'a', 'e', '6', '7', '6', '1', '2', '5',
            '2', 'f', '9', '8', 'c', '3', 'd', 'a', '8', 'b', '8', '6', 'a', 'c', '5', '7', 'a', 'e', '6', '3', 'd', '7', 'a',
            '4', '5', '6', '9', 'f', 'd', 'b', '9', 'f', 'a', '5', '4', 'b', '4', 'e', '2', 'b', '5', 'b', '6', 'f', '3', '4',
            'c', '2', '3', 'c', 'd', 'd', '3', '2', 'd', '7', '3', '8', 'a', '1', '4', 'a', '9', '6', '8', '8', '7', '3', '5',
            'b', '5', '1', 'e', '2', '6', 'a', '8', '1', 'd', 'a', '8', 'b', 'a', '3', 'd', '9', '3', 'c', '9', '8', 'd', 'a',
            '0', 'f', 'c', '8', '0', 'f', 'd', '8', '3', 'e', '1', '1', '7', '1', 'b', 'f', 'f', 'f', '8', '0', 'e', '9', '1',
            '5', '1', '1', '3', '7', '1', '2', '8', 'c', '9', '0', 'f', 'f', '1', 'b', 'f', '1', 'f', 'd', 'b', '9', '0', 'd',
            '3', '1', 'd', 'f', '7', 'a', '2', '4', 'a', '5', 'f', '5', '2', 'e', 'b', 'a', '6', '6', '1', 'f', '4', 'c', 'c',
            '9', '5', '4', 'a', 'c', 'a', '2', '5', '7', '4', '1', 'f', '8', '4', '7', 'f', '9', '5', '3', '4', 'f', '6', 'a',
            '1', '9', '3', 'd', 'c', '8', 'd', 'd', '1', '1', 'b', '5', '4', '5', '6', '2', 'c', '9', '0', '6', '7', '3', '1',
            'd', 'c', '1', '8', 'd', '3', '1', 'd', '8', '3', '6', '7', '7', 'c', 'c', '6', 'f', '8', '1', '9', 'e', 'b', '6',
            '1', '2', '8', '8', 'b', '8', '7', '0', '8', '6', '5', '9', 'e', 'f', '5', 'd', '5', 'c', '9', 'b', '9', '5', 'b',
            '8', '8', '7', '9', 'b', '0', '6', '6', '3', '9', '7', '3', 'd', 'a', '0', 'b', '2', '6', 'c', '2', 'd', '5', 'a',
            '9', 'b', '4', '6', 'f', '7', '9', '3', 'f', 'a', '2', 'f', 'c', 'd', '3', '1', '4', '8', 'e', 'c', '6', 'f', '7',
            'e', '5', 'a', 'a', 'e', 'c', '6', '0', '3', 'f', 'e', 'a', '1', '0', '5', '9', 'd', '9', '0', 'f', '5', '6', 'd',
            'f', 'd', 'c', '8', 'b', 'a', 'd', 'e', '4', 'b', 'c', '1', '0', '0', 'a', 'b', '9', '5', '9', 'b', 'a', '3', '2',
            '9', '2', '3', '3', 'b', '6', '3', '8', '7', 'd', 'e', '1', 'f', '4', 'c', 'a', '4', '5', 'b', '2', 'b', 'f', '3',
            '2', '1', 'a', 'b', '3', '4', '2', 'f', 'b', '5', '1', '4', '1', 'd', '1', '7', 'e', 'b', '0', '8', '3', '8', 'c',
            '6', 'f', '6', 'f', '6', '5', '8', '7', '2', '4', '9', 'a', 'b', '7', '8', '4', '5', '1', 'a', 'c', '7', 'b', '9',
            '9', '0', 'f', '9', '8', '2', 'b', 'e', 'e', '5', '1', '7', '3', '5', 'd', '8', '0', '2', 'd', '5', 'f', '4', '0',
            '3', '3', '9', '6', '1', '1', '8', '7', '2', 'c', 'b', '2', '8', '1', 'b', '8', '3', 'd', '5', '8', 'f', 'a', '2',
            'e', '1', '3', 'd', 'd', '8', 'a', 'f', '0', '8', '6', '9', '0', '4', '1'}};

    // Android IDs of devices allowed to open the debug menu
    public static final char[][] validAndroidIds = new char[][]{
        {'8', '3', '8', '6', '1', '6', '3', '6', '3', 'a', '7', '6', 'd', '1', 'b', '2'}
    };

    /**
     * True when any certificate the installed package is signed with, in the hex form given by
     * Signature.toChars(), equals any entry of validSignatures character for character. Because
     * the comparison is exact, length and letter case must match.
     */
    public static boolean hasValidSignature(Context context) {
        PackageInfo pi;
        try {
            // GET_SIGNATURES asks the package manager to fill pi.signatures, which the loop below
            // reads.
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up this app's own package fails only if the package manager does not know
            // it; that case denies the menu.
            return false;
        }
        // Each signer is checked against each whitelisted certificate, and the first match returns
        // immediately.
        for (Signature validSignature : pi.signatures) {
            final char[] signature = validSignature.toChars();
            for (char[] validSignatures : DebugMenu.validSignatures) {
                if (Arrays.equals(signature, validSignatures)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasValidAndroidId(Context context) {
        // ANDROID_ID is a per-device hex string; on Android 8.0 and later it is also scoped to the
        // app's signing key and the user, so a whitelisted value only matches under that key.
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A null or empty id can match no whitelist entry, so it is rejected before building a
        // char array.
        if (TextUtils.isEmpty(androidId)) {
            return false;
        }

        for (char[] validAndroidId : validAndroidIds) {
            // Arrays.equals checks length and every character, so the comparison is case-sensitive
            // and allows no partial match.
            if (Arrays.equals(validAndroidId, androidId.toCharArray())) {
                return true;
            }
        }
        return false;
    }

    // Returns null unless both the signature and the device are whitelisted
    public static PopupMenu createDebugMenu(final Context context, View anchor) {
        // Both checks must pass; && short-circuits, so the Android ID is read only when the
        // signature already matches. Callers must handle the null result.
        if (!(hasValidSignature(context) && hasValidAndroidId(context))) {
            return null;
        }
        // The menu is anchored to the given view, and the caller has to call show() on the
        // returned menu.
        PopupMenu menu = new PopupMenu(context, anchor);
        // Item ids from this menu resource are the ones the switch below handles.
        menu.inflate(R.menu.debugger_splash_screen);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // These annotations only affect lint for this method; TargetApi(9) tells lint that the
            // API 9 settings action below is expected, since the version check guards it.
            @SuppressLint("WorldReadableFiles")
            @TargetApi(9)
            @Override public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.debug_action_send_logs:
                        final Intent intent = new Intent(Intent.ACTION_SEND).setType("*/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Logs [%s]", context.getString(R.string.app_name), new Date()));
                        // createChooser makes the system show the picker each time instead of
                        // using a remembered default.
                        context.startActivity(Intent.createChooser(intent, "Share logs to"));
                        return true;
                    case R.id.debug_action_clear_logs:
                        ToastUtil.showShort(context, "Logs cleared");
                        return true;
                    case R.id.debug_action_view_app_details:
                        // ACTION_APPLICATION_DETAILS_SETTINGS exists from API 9 (Gingerbread), so
                        // older devices get a toast and the event is still reported as handled.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                            ToastUtil.showShort(context, "Only support API 9+");
                            return true;
                        }

                        Intent appDetailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package:" URI tells the settings screen which app's details to
                        // open, here this one.
                        appDetailsIntent.setData(Uri.parse("package:" + context.getPackageName()));

                        context.startActivity(Intent.createChooser(appDetailsIntent, "View app details by"));
                        return true;
                }
                // Returning false leaves unknown item ids for any other handler.
                return false;
            }
        });
        // Returned without being shown, as the caller decides when to display it.
        return menu;
    }
}
