/*
 * Tells whether text being edited starts with the localized read-receipt mark.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

/** The read-receipt mark that leads a message being typed. */
public final class MessageTextUtils {
    private MessageTextUtils() {
    }

    public static CharSequence getReceiptPrefix(Context context) {
        return context.getString(R.string.receipt_msg_in_edittext);
    }

    public static boolean isReceiptText(CharSequence text) {
        // Uses the application context, not a caller's; null or empty text gives false without
        // reading the string.
        return !TextUtils.isEmpty(text)
                && text.toString().startsWith(getReceiptPrefix(HiApplication.context).toString());
    }
}
