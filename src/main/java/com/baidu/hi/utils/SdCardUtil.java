/*
 * True only for state MEDIA_MOUNTED; a read-only mount counts as not mounted.
 */
package com.baidu.hi.utils;

import android.os.Environment;

public final class SdCardUtil {
    private SdCardUtil() {
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
