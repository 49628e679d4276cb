// Stand-in for the maker's mail SDK logger com.baidu.mail.utils.LogUtils: hands on to android.util.Log.
package com.baidu.mail.utils;

import android.util.Log;

public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
