/*
 * Forwards receipt log lines to LogUtil at info level; the private constructor keeps the class
 * from being instantiated.
 */
package com.baidu.hi.receipt;

import com.baidu.hi.utils.LogUtil;

/**
 * 回执消息日志.
 */
public final class ReceiptLog {
    private ReceiptLog() {
    }

    public static void I(String tag, String msg) {
        LogUtil.i(tag, msg);
    }
}
