/*
 * Shows or hides the soft keyboard for a given view.
 */
package com.mivolia.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void toggleKeyboard(final Context context, final View focusedView,
                                      final boolean display) {
        final InputMethodManager imManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (display == true) {
            // Showing is posted to the view's queue, so it runs after the current work on that
            // thread; hiding happens at once, using the view's window token.
            focusedView.post(new Runnable() {

                @Override
                public void run() {
                    imManager.showSoftInput(focusedView, 0, null);
                }
            });
        } else {
            imManager
                    .hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

}
