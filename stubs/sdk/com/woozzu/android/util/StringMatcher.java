// Stand-in for com.woozzu.android.util.StringMatcher of the IndexableListView sample library (not
// served on Maven Central).
package com.woozzu.android.util;

public class StringMatcher {

    /** True when keyword occurs in value; false for a null argument. */
    public static boolean match(String value, String keyword) {
        return value != null && keyword != null && value.contains(keyword);
    }
}
