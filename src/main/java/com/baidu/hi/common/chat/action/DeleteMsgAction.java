/*
 * Passes the message to deleteMsgForSure on the Chat activity.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.activities.Chat;
import com.baidu.hi.entity.ChatInformation;

/**
 * 所有消息项-删除动作
 */
public class DeleteMsgAction implements ChatItemAction {


    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    public DeleteMsgAction(@NonNull final Context context,
                           @NonNull final ChatInformation chatInformation) {
        this.context = context;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick() {
        // Any context that is not a Chat, including null, makes the click a no-op.
        if (context instanceof Chat) {
            ((Chat) context).deleteMsgForSure(chatInformation);
        }
    }
}
