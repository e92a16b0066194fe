/*
 * Converts dp and sp values to pixels through TypedValue.applyDimension; each Resources overload
 * only passes its DisplayMetrics on.
 */
package com.mivolia.core;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Utility for converting dimensions to pixels of various kinds.
 */

public class DimensionUtil {

    public static float dpToPx(Resources res, float dp) {
        return dpToPx(res.getDisplayMetrics(), dp);
    }

    /**
     * Scales by display density; for example, 16dp at density 2.0 gives 32px.
     */
    public static float dpToPx(DisplayMetrics metrics, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static float spToPx(Resources res, float sp) {
        return spToPx(res.getDisplayMetrics(), sp);
    }

    /**
     * Unlike dp, sp also follows the user's font scale setting.
     */
    public static float spToPx(DisplayMetrics metrics, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }

}
