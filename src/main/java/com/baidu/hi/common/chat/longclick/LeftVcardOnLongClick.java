/*
 * Builds the long-press menu for a left-side card share message; only ordinary messages get a
 * menu. The menu offers forward when the share can be forwarded, reply when supported, then delete
 * and more. The picked entry is reported under category 11 and then run through
 * ChatActionBuilder.buildAction with the list item.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;

class LeftVcardOnLongClick extends ChatLongClick {

    LeftVcardOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        LogUtil.i("LeftVcardOnLongClick", "onLongClick::左侧名片分享长按");
        super.onLongClick(view);
        // Special messages get no menu, yet the method still returns true, so the long press is
        // consumed.
        if (chatInformation.isNotSpecialMsg()) {
            MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
            // The null check must come first, so isForwardable() is only called on a share message
            // that exists.
            if (chatInformation.getShareMessage() != null && chatInformation.getShareMessage().isForwardable()) {
                messageMenuBuilder.addForwardAlt();
            }
            if (chatInformation.isSupportReply()) {
                messageMenuBuilder.addReply();
            }
            // Delete and more are always added, so the popup below has no emptiness check.
            // Example: a forwardable share without reply support yields forward, delete and more.
            messageMenuBuilder.addDelete().addMore();
            String[] titles = messageMenuBuilder.getTitles();
            final Integer[] types = messageMenuBuilder.getTypes();
            final Integer[] ids = messageMenuBuilder.getIds();
            PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The report is sent before the action, so the pick is recorded whatever the
                    // action then does.
                    BusinessReport.report(11, types[position], 0);
                    new ChatActionBuilder().buildAction(types[position], context, listItem).onClick();
                }
            });
        }
        return true;
    }
}
