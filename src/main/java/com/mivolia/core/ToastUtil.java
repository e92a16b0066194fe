/*
 * Shows toasts through one shared static Toast: each show cancels the one still displayed, then
 * builds and shows a new one, so rapid calls replace each other instead of queuing. The short and
 * long helpers only fix the duration flag, and resource ids are resolved with context.getText
 * first.
 */
package com.mivolia.core;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Holds the last toast shown, and through it the context it was made with, until the next call
     * replaces it.
     */
    private static Toast toast = null;

    public static void showToast(final Context context, final CharSequence text, final boolean isTextLengthShort) {

        if(toast != null)
            toast.cancel();

        toast = makeNewToast(context, text, isTextLengthShort);

        toast.show();

    }

    public static void showToast(final Context context, final int resourceId, final boolean isTextLengthShort) {

        CharSequence text = context.getText(resourceId);
        showToast(context, text, isTextLengthShort);

    }

    private static Toast makeNewToast(Context context, CharSequence text, boolean isTextLengthShort) {

        Toast toast;
        int toastlength;

        // false selects LENGTH_LONG, true selects LENGTH_SHORT.
        if(!isTextLengthShort) {
            toastlength = Toast.LENGTH_LONG;
        } else {
            toastlength = Toast.LENGTH_SHORT;
        }
        toast = Toast.makeText(context, text, toastlength);

        return toast;

    }

    public static void showShort(Context context, CharSequence text) {

        showToast(context, text, true);

    }

    public static void showShort(Context context, int resourceId) {

        showToast(context, resourceId, true);

    }

    public static void showLong(Context context, CharSequence text) {

        showToast(context, text, false);

    }

    public static void showLong(Context context, int resourceId) {

        showToast(context, resourceId, false);

    }

}
