/*
 * Shows a fixed long-press menu of forward, recall, delete and more. The picked type is reported
 * under category 18, then the action that ChatActionBuilder.buildAction makes for the list item is
 * run.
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

class RecallOnLongClick extends ChatLongClick {

    RecallOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        // All four entries are added without any condition, so the menu does not depend on the
        // message's state.
        messageMenuBuilder.addForward().addRecall().addDelete().addMore();
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        final Integer[] ids = messageMenuBuilder.getIds();
        if (types.length != 0) {
            PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // types[position] maps the tapped row to its action type; with a builder that
                    // starts empty, position 2 is delete.
                    BusinessReport.report(18, types[position], 0);
                    new ChatActionBuilder().buildAction(types[position], context, listItem).onClick();
                }
            });
        }
        return true;
    }
}
