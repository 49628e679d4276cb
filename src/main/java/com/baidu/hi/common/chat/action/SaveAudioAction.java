/*
 * Copies the message's audio file, found at AUDIO_DIR plus its file name, to the clipboard through
 * ClipboardUtil.copyFile.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.ClipboardUtil;

/**
 * 语音消息保存
 */
public class SaveAudioAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    public SaveAudioAction(@NonNull final Context context, @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {

        final String audioFilePath = Constant.AUDIO_DIR + chatInformation.getAudioFileName();
        boolean success = ClipboardUtil.copyFile(context, audioFilePath);
        // The last copy time is stored only when copyFile reports success.
        if (success) {
            PreferenceUtil.setLastCopyTime(System.currentTimeMillis());
        }
    }
}
