package com.mivolia.core;

import android.content.Context;
import android.text.format.DateUtils;

import com.mivolia.R;

import java.text.DateFormat;

public class TimeFormatter {

    public static CharSequence formatDate(long ms) {
        return formatDateWithStyle(ms, DateFormat.MEDIUM);
    }

    public static CharSequence formatDateWithStyle(long ms, int dateStyle) {
        // formatSameDayTime(then, now, dateStyle, timeStyle) shows the time only when then falls
        // on the same day as now. With now = 0, nearly every value is shown as a date. dateStyle is
        // a java.text.DateFormat style such as SHORT or MEDIUM, not a DateUtils flag.
        return DateUtils.formatSameDayTime(ms, 0, dateStyle, DateFormat.MEDIUM);
    }

    public static CharSequence formatTime(long ms) {
        return formatTimeWithStyle(ms, DateFormat.SHORT);
    }

    public static CharSequence formatTimeWithStyle(final long ms, final int timeStyle) {
        // Since now equals then, the result is always the time part, in the DateFormat style given
        // by timeStyle.
        return DateUtils.formatSameDayTime(ms, ms, DateFormat.MEDIUM, timeStyle);
    }

    /**
     * Formats the duration as localized string, to show the user.
     *
     * @param ctx          the Context
     * @param ms           the duration in milliseconds
     * @param formatTotal  if false, durations under a minute are shown as less than one minute
     * @return formatted localized string
     */
    public static String formatDuration(Context ctx, long ms, boolean formatTotal) {
        // Seconds are dropped, not rounded. For example, 5,430,000 ms gives h = 1 and m = 30
        // (1,830,000 / 60,000 = 30.5, then truncated). For non-negative ms, m stays in 0..59.
        int h = (int)(ms/DateUtils.HOUR_IN_MILLIS);
        int m = (int)((ms-(h*DateUtils.HOUR_IN_MILLIS))/DateUtils.MINUTE_IN_MILLIS);
        String mText = null;
        String hText = null;

        // With formatTotal true, a sub-minute duration falls through and is shown with the
        // zero-minutes plural instead.
        if (ms < DateUtils.MINUTE_IN_MILLIS && !formatTotal) {
            return String.format("%s %s", ctx.getString(R.string.text_less_than), ctx.getResources()
                                                       .getQuantityString(R.plurals.ptext_x_minutes, 1, 1));
        }

        mText = ctx.getResources().getQuantityString(R.plurals.ptext_x_minutes, m, m);

        if (h >= 1) {
            hText = ctx.getResources().getQuantityString(R.plurals.ptext_x_hours, h, h);
            return String.format("%s %s", hText, mText);
        } else {
            return mText;
        }

    }
}
