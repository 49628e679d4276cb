/*
 * Builds the long-press menu for a sticker message and lets ChatManager append more entries before
 * showing it. Forward and the cface entry are always added, while recall and reply depend on the
 * message's flags. A pick is reported under category 13 and run via ChatActionBuilder.buildAction.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

/**
 * 贴纸消息长按事件
 */
class RemoteGifOnLongClick extends ChatLongClick {

    RemoteGifOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        LogUtil.i("RemoteGifOnLongClick", "onLongClick::长按贴纸消息");
        super.onLongClick(view);
        // The item is marked touched after the base handling and before the menu is built.
        listItem.setTouched(true);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        messageMenuBuilder.addForwardAlt();
        // Recall needs both checks to pass; reply below is checked on its own.
        if (chatInformation.isRecallable() && chatInformation.isSupportReply()) {
            messageMenuBuilder.addRecall();
        }
        if (chatInformation.isSupportReply()) {
            messageMenuBuilder.addReply();
        }
        messageMenuBuilder.addCface();
        // appendMenuItems returns the builder to use. The result is reassigned, so titles, types
        // and ids are read from the returned builder, not from the earlier reference.
        messageMenuBuilder = ChatManager.getInstance().appendMenuItems(context, chatInformation, messageMenuBuilder, false);
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        final Integer[] ids = messageMenuBuilder.getIds();
        // Example: a recallable message that supports reply gets forward, recall, reply and cface,
        // followed by whatever ChatManager appends.
        PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusinessReport.report(13, types[position], 0);
                new ChatActionBuilder().buildAction(types[position], context, listItem).onClick();
            }
        });
        return true;
    }
}
