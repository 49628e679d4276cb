/*
 * Row for a type-30 sticker message, built on the right-side GIF row. The bubble view serves as
 * both the bubble and the content view.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.View;

import com.baidu.hi.widget.ChatListView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 自己发出的贴纸 (远程表情) 消息 (30): 右边显示贴纸的图片, 点它打开表情预览.
 */
public class ChatLeftBookItem extends RightGifItem {
    public ChatLeftBookItem(Context context, int position, ChatListView listView) {
        super(context, position, listView);
        // Set after the parent constructor runs, so 30 replaces any type the parent assigned.
        type = 30;
    }

    @Override
    public View getContentView() {
        return getBubbleView();
    }

    @Override
    public void bindData() {
        refreshAvatar();
        // The bubble view is cast to SimpleDraweeView, so it must be one.
        loadImageWithFlag(chatInformation, (SimpleDraweeView) getBubbleView(), true);
        setSendDisplay2(chatInformation);
    }
}
