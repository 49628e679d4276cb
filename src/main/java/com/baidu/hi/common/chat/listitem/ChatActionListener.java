/*
 * Callback contract between a chat list item and whatever implements it. Items report taps,
 * toggles, lucky money actions, member, at-all, head and input events through it. They also read
 * back the implementer's idle state, whether input is enabled, the chat type and the chat imid.
 */
package com.baidu.hi.common.chat.listitem;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ExtraItem;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.luckymoney.channel.model.LuckyMoneyInfo;

/**
 * Chat相关动作的回调接口
 */
public interface ChatActionListener {
    void onItemAction(ExtraItem action, ChatInformation chatInfo);

    void onItemToggle(ExtraItem action, boolean toggle);

    void onLuckyMoneyAction(LuckyMoneyChannelMessage message, boolean disabled);

    void onLuckyMoneyClick(LuckyMoneyInfo info);

    void onChatItemClick(ChatInformation msg);

    void onAddMemberClick();

    void onAtAllClick();

    void onEditHeadClick();

    void hideInputMethod();

    void onInputChanged();

    boolean isIdle();

    void onMessageAction(int type, long msgKey, String msgType);

    boolean isInputEnabled();

    int getChatType();

    long getChatImid();
}
