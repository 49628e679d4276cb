/*
 * Row for a received sticker message: avatar, sender name and the sticker image in the bubble. The
 * bubble also serves as the content view.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;

import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 收到的贴纸 (远程表情) 消息 (单聊 31, 群 32): 左边显示贴纸的图片, 点它打开表情预览, 长按可添加到我的贴纸.
 */
public class ChatLeftQuoteItem extends ChatLeftGifItem {
    public ChatLeftQuoteItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        // The type comes from the message's display type, so chatInformation must already be set
        // by the parent constructor.
        type = chatInformation.getDisplayMsgType();
    }

    @Override
    public View getContentView() {
        return getBubbleView();
    }

    @Override
    public void bindData() {
        bindAvatar(chatInformation);
        bindDisplayName(chatInformation);
        loadImageWithFlag(chatInformation, (SimpleDraweeView) getBubbleView(), true);
    }
}
