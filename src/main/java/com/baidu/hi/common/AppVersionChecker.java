package com.baidu.hi.common;

/**
 * Compares dotted version names such as "6.3.1.0".
 */
public final class AppVersionChecker {

    private AppVersionChecker() {
    }

    /**
     * Whether latest is a newer version than current; an empty or unreadable latest never is.
     */
    public static boolean needUpdate(String current, String latest) {
        if (latest == null || latest.trim().isEmpty()) {
            return false;
        }
        String[] have = current == null ? new String[0] : current.trim().split("\\.");
        String[] offered = latest.trim().split("\\.");
        try {
            for (int i = 0; i < Math.max(have.length, offered.length); i++) {
                int a = i < have.length ? Integer.parseInt(have[i]) : 0;
                int b = i < offered.length ? Integer.parseInt(offered[i]) : 0;
                if (a != b) {
                    return b > a;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }
}
