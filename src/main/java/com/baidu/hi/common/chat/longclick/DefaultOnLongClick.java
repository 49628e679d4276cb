/*
 * Long-press handler that adds no entries of its own. It shows whatever the new MessageMenuBuilder
 * already holds and sends a pick to ChatActionBuilder.chooseAction.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.PopupManager;

class DefaultOnLongClick extends ChatLongClick {

    DefaultOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        Integer[] ids = messageMenuBuilder.getIds();
        // No items are added, so the popup appears only if the builder starts non-empty. Otherwise
        // the long press is consumed with no menu.
        if (types.length != 0) {
            // The menu position indexes into types, so titles and types read from the same builder
            // must share one order.
            PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The action gets the plain text as copy text and the true flag.
                    new ChatActionBuilder().chooseAction(types[position], context, listItem, chatInformation.getPlainText(), true).onClick();
                }
            });
        }
        return true;
    }

}
