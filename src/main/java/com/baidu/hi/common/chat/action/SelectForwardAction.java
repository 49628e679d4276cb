/*
 * Forwards one message through ChatManager.forwardMessages with the fourth flag set to true. The
 * other two flags are chosen by message type, and the context is cast to SelectActivity.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有消息项-转发动作
 */
public class SelectForwardAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    public SelectForwardAction(@NonNull final Context context,
                               @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        final List<ChatInformation> ciList = new ArrayList<>();
        ciList.add(chatInformation);
        boolean forwardText = false;
        boolean showAll = false;
        // Exactly one flag becomes true: text messages set forwardText, while media or file-share
        // messages set showAll.
        if (!chatInformation.isMediaType() && !chatInformation.isFileShareType()) {
            forwardText = true;
        } else {
            showAll = true;
        }
        ChatManager.getInstance().forwardMessages((SelectActivity) context,
                ciList, forwardText, true, showAll);
    }
}
