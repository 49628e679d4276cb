/*
 * Formats times with SimpleDateFormat in the default locale and time zone, and names calendar days
 * relative to now. dayBefore moves the current Calendar back by whole days and formats it as
 * yyyy-MM-dd, and formatDisplayTime compares against that value to drop today's date.
 */
package com.baidu.hi.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {
    private static final String DAY_PATTERN = "yyyy-MM-dd";

    private DateUtil() {
    }

    public static String formatTime(long millis, String pattern) {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe; a malformed pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private static String dayBefore(int days) {
        Calendar c = Calendar.getInstance();
        // Subtracting from DAY_OF_MONTH rolls back over month and year, e.g. 1 March minus 1 day
        // gives the last day of February.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return formatTime(c.getTimeInMillis(), DAY_PATTERN);
    }

    /** Today as yyyy-MM-dd. */
    public static String getToday() {
        return dayBefore(0);
    }

    public static String getYesterday() {
        return dayBefore(1);
    }

    public static String getDayBeforeYesterday() {
        return dayBefore(2);
    }

    public static long getTodayStartMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A "yyyy-MM-dd HH:mm" time for display: today's date is left out; never null. */
    public static String formatDisplayTime(String time) {
        if (time == null) {
            return "";
        }
        // The trailing space means only a date followed by a time is cut, e.g. "<today> 09:30"
        // becomes "09:30" while other days stay whole.
        String today = getToday() + " ";
        return time.startsWith(today) ? time.substring(today.length()) : time;
    }
}
