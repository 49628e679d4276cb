package com.baidu.hi.utils;

import com.baidu.hi.HiApplication;

/** Built-in head pictures: a head name that is the name of one of the app's drawables. */
public final class HeadIconUtil {
    private HeadIconUtil() {
    }

    private static String base(String headName) {
        return headName == null ? "" : FileUtil.getNameWithoutExtension(headName);
    }

    public static boolean isSystemHead(String headName) {
        return getResourceId(headName) != 0;
    }

    /** The drawable of a built-in head, 0 for any other head. */
    public static Integer getResourceId(String headName) {
        String name = base(headName);
        if (name.isEmpty() || !name.matches("[a-z0-9_]+")) {
            return 0;
        }
        return HiApplication.context.getResources().getIdentifier(name, "drawable", HiApplication.context.getPackageName());
    }
}
