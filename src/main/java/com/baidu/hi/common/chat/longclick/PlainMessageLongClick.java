/*
 * Shows a fixed long-press menu for a message: Forward, Reply, Recall, Delete and More are added
 * in that order without checking the message, and a picked entry is reported under 18 and run as
 * the action built for its type.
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

/**
 * 长按消息：转发、回复、撤回、删除、更多
 */
class PlainMessageLongClick extends ChatLongClick {
    PlainMessageLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        super.onLongClick(v);

        MessageMenuBuilder menuBuilder = new MessageMenuBuilder(context);

        menuBuilder.addForward().addReply().addRecall().addDelete().addMore();

        final String[] menuTitles = menuBuilder.getTitles();
        final Integer[] menuTypes = menuBuilder.getTypes();
        final Integer[] menuIds = menuBuilder.getIds();

        // Only the types array is checked: if it is empty, the press ends with true and no popup.
        if (menuTypes.length == 0) {
            return true;
        }

        PopupManager.getInstance().showPopupMenu(
                context, v,
                listItem.getChatListView(),
                menuTitles, menuIds,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The position indexes the menuTypes array captured when the menu was
                        // built.
                        BusinessReport.report(18, menuTypes[position], 0);
                        new ChatActionBuilder().buildAction(menuTypes[position], context, listItem).onClick();
                    }
                });

        return true;

    }
}
