/*
 * Truncates a Calendar by zeroing fields from milliseconds upward. getStartOfDay applies this to
 * the current local time with HOUR_OF_DAY, which gives today's midnight.
 */
package com.mivolia.core;

import java.util.Calendar;

public class CalendarUtils {
    public static int[] fieldsToClear = new int[] {
            Calendar.MILLISECOND,
            Calendar.SECOND,
            Calendar.MINUTE,
            Calendar.HOUR_OF_DAY};

    public static long getStartOfDayMillis() {
        return getStartOfDay().getTimeInMillis();
    }

    public static Calendar getStartOfDay() {
        Calendar calendar = Calendar.getInstance();
        return truncateTo(calendar, Calendar.HOUR_OF_DAY);
    }

    /**
     * Fields are cleared in fieldsToClear order up to and including field. MINUTE, for example,
     * zeroes milliseconds, seconds and minutes but keeps the hour, and a field not in the list
     * clears all four. The given calendar is modified and returned.
     */
    public static Calendar truncateTo(Calendar calendar, int field) {
        for (int fieldToClear : fieldsToClear) {
            calendar.set(fieldToClear, 0);
            if (fieldToClear == field) {
                break;
            }
        }
        // forces the calendar to recompute its time from the cleared fields
        calendar.getTimeInMillis();
        return calendar;
    }
}
