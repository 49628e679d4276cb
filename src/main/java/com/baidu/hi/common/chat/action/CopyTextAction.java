/*
 * Copies the given text to the clipboard, then stores the current time in preferences as the last
 * copy time.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.ClipboardUtil;

/**
 * 文本消息-复制
 */
public class CopyTextAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final String copyText;

    public CopyTextAction(@NonNull final Context context, @NonNull final String copyText) {
        this.context = context;
        this.copyText = copyText;
    }

    @Override
    public void onClick() {
        ClipboardUtil.copyText(context, copyText);
        // The time is written after the copy, in milliseconds from System.currentTimeMillis.
        PreferenceUtil.setLastCopyTime(System.currentTimeMillis());
    }
}
