package com.baidu.hi.widget.showcase;

import com.baidu.hi.utils.DateUtil;

import java.util.Calendar;

/**
 * Time helpers of the showcase (splash) screens and the call records.
 */
public class TimeFormatter {

    /** Whether the two times (ms) fall on the same local day. */
    public static boolean isSameDay(long first, long second) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(first);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The time (ms) as "yyyy-MM-dd HH:mm". */
    public static String formatTime(long time) {
        return DateUtil.formatTime(time, "yyyy-MM-dd HH:mm");
    }
}
