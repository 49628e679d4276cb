/*
 * Builds the long-press menu for a video message. Forward and save are always added, and
 * forward-to-cloud only when extra conditions hold. Reply, delete and more are added only when the
 * message supports reply. A pick is reported under category 15 and run via
 * ChatActionBuilder.buildAction.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.ContactManager2;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;

/**
 * 视频消息长按事件
 */
class VideoOnLongClick extends ChatLongClick {

    VideoOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        messageMenuBuilder.addForward();
        // Cloud forwarding needs reply support, a valid URL from ContactManager2.getSdurl(), and a
        // video entity with a non-null fid. The entity is null-checked before fid is read.
        if (chatInformation.isSupportReply() &&
                ContactManager2.getInstance().isUrlValid(ContactManager2.getInstance().getSdurl()) && chatInformation.getVideoEntity() != null
                && chatInformation.getVideoEntity().fid != null) {
            messageMenuBuilder.addForwardToCloud();
        }

        messageMenuBuilder.addSave();
        // Without reply support the menu holds only forward and save, plus any starting entries,
        // so delete and more are missing as well.
        if (chatInformation.isSupportReply()) {
            messageMenuBuilder.addReply().addDelete().addMore();
        }
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        final Integer[] ids = messageMenuBuilder.getIds();
        PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusinessReport.report(15, types[position], 0);
                new ChatActionBuilder().buildAction(types[position], context, listItem).onClick();
            }
        });

        return true;
    }
}
