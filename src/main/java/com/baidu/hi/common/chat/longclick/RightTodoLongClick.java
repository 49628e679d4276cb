/*
 * Shows the long-press menu for a to-do message item, but only when isTopicOrTextMsg holds.
 * Entries follow the message's state, and a pick is reported under 10 and run through the action
 * builder.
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

/**
 * 长按右侧代办消息
 */
class RightTodoLongClick extends ChatLongClick {

    RightTodoLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        super.onLongClick(v);
        LogUtil.i("RightTodoOnLongClick", "onLongClick::右侧代办消息");
        // For any other message the menu is skipped, but true is still returned, so the press is
        // consumed after the shared setup has already run.
        if (chatInformation.isTopicOrTextMsg()) {

            MessageMenuBuilder menuBuilder = new MessageMenuBuilder(context);

            // Reply needs isNotSpecialMsg and Delete needs isSendable; More is added in every
            // case, last.
            if (chatInformation.isNotSpecialMsg()) {
                menuBuilder.addReply();
            }
            if (chatInformation.isSendable()) {
                menuBuilder.addDelete();
            }
            menuBuilder.addMore();

            final String[] menuTitles = menuBuilder.getTitles();
            final Integer[] menuTypes = menuBuilder.getTypes();
            final Integer[] menuIds = menuBuilder.getIds();

            PopupManager.getInstance().showPopupMenu(
                    context, v,
                    listItem.getChatListView(),
                    menuTitles, menuIds,
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            BusinessReport.report(10, menuTypes[position], 0);
                            new ChatActionBuilder().buildAction(menuTypes[position], context, listItem).onClick();
                        }
                    });

        }
        return true;
    }
}
