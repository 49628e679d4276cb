/*
 * Copies the md5 of the message's audio object to the clipboard and shows a copy-success toast;
 * with no audio object, the click does nothing.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.R;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ClipboardUtil;
import com.baidu.hi.utils.ToastUtil;

/**
 * 语音消息-复制MD5
 *
 */
public class CopyMd5Action implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    public CopyMd5Action(@NonNull final Context context, @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        if (chatInformation != null) {
            final AudioObject ao = chatInformation.getAudioObject();
            // The toast is shown only on the path where an audio object exists and its md5 was
            // handed to the clipboard.
            if (ao != null) {
                ClipboardUtil.copyText(context, ao.md5);
                ToastUtil.showToast(R.string.qr_diaplay_copy_success);
            }
        }
    }
}
