/*
 * Forwards one message to an app entity through EappConfig.forwardMessages, wrapping it in a
 * single-element list because that method takes a list.
 */
package com.baidu.hi.common.chat.action;

import android.content.Context;
import android.support.annotation.NonNull;

import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.entity.ChatInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用消息-转发
 *
 */
public class EappForwardAction implements ChatItemAction {

    @NonNull
    private final Context context;

    @NonNull
    private final ChatInformation chatInformation;

    @NonNull
    private final EappEntity eappEntity;

    public EappForwardAction(@NonNull final Context context,
                             @NonNull final ChatInformation chatInformation,
                             @NonNull final EappEntity eappEntity) {
        this.context = context;
        this.chatInformation = chatInformation;
        this.eappEntity = eappEntity;
    }

    @Override
    public void onClick() {
        // A new list is built on each click and holds only this message.
        final List<ChatInformation> ciList = new ArrayList<>();
        ciList.add(chatInformation);
        EappConfig.getInstance().forwardMessages(context, ciList, eappEntity);
    }
}
