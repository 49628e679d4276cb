/*
 * Builds the long-press menu for a right-side share message, with forward always offered first.
 * Reply, recall and delete each sit behind their own flag. A notes entry appears for ordinary web,
 * image or text shares, and more comes last. The tapped entry is reported under category 16 and
 * then run by the action that ChatActionBuilder.buildAction makes for the list item.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

/**
 * 右侧分享长按事件
 */
class RightShareOnLongClick extends ChatLongClick {

    RightShareOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        LogUtil.i("RightShareOnLongClick", "onLongClick::右侧分享消息");
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        messageMenuBuilder.addForwardAlt();
        if (chatInformation.isSupportReply()) {
            messageMenuBuilder.addReply();
        }
        if(chatInformation.isRecallable()) {
            messageMenuBuilder.addRecall();
        }
        // Delete here depends on isSendable, unlike the handlers above that add delete without a
        // condition.
        if(chatInformation.isSendable()) {
            messageMenuBuilder.addDelete();
        }
        /**
         * 分享类型为图片、网页、文本的时候，添加"添加到笔记"的操作
         */
        ShareMessage shareMessage = chatInformation.getShareMessage();
        // isNotSpecialMsg is tested first, and shareMessage is null-checked before its content type
        // is read.
        if (chatInformation.isNotSpecialMsg() && shareMessage != null && (shareMessage.getContentType() == ContentType.WEB || shareMessage.getContentType() == ContentType.IMAGE || shareMessage.getContentType() == ContentType.TEXT)) {
            messageMenuBuilder.addNotes();
        }
        // More is added after every conditional entry, so it always ends the list. Example: with
        // an empty starting builder, a sendable text share that supports reply but is not
        // recallable gives forward, reply, delete, notes and more. Position 3 then picks notes.
        messageMenuBuilder.addMore();
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        final Integer[] ids = messageMenuBuilder.getIds();
        PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusinessReport.report(16, types[position], 0);
                new ChatActionBuilder().buildAction(types[position], context, listItem).onClick();
            }
        });
        return true;
    }
}
