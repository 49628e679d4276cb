/*
 * Forwards one message through ChatManager.forwardMessages as a single-element list, with the
 * second and third flags fixed at true and false.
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
public class ForwardAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    public ForwardAction(@NonNull final Context context,
                         @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        final List<ChatInformation> ciList = new ArrayList<>();
        ciList.add(chatInformation);
        // showAll is true only for media or file-share messages.
        final boolean showAll = chatInformation.isMediaType() || chatInformation.isFileShareType();
        // The context must be a SelectActivity, or the cast throws ClassCastException.
        ChatManager.getInstance().forwardMessages((SelectActivity) context,
                ciList, true, false, showAll);
    }
}
