/*
 * Shows a popup menu when a chat item is long-pressed, adding a "more" entry only when the message
 * carries collect info. It sends the chosen entry to ChatActionBuilder.chooseAction.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.PopupManager;

class CollectOnLongClick extends ChatLongClick {

    CollectOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        // collectInfo decides whether anything beyond the builder's starting entries is added.
        // When it is null, only those starting entries remain.
        if (listItem.getChatInformation().collectInfo != null) {
            messageMenuBuilder.addMore();
        }
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        final Integer[] ids = messageMenuBuilder.getIds();
        // The popup is skipped when the builder yields no types, so no empty menu appears. The
        // long press is still consumed by returning true.
        if (types.length != 0) {
            PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Actions here get the plain text as copy text and the true flag, unlike handlers
                    // that pass only the list item.
                    new ChatActionBuilder().chooseAction(types[position], context, listItem, chatInformation.getPlainText(), true).onClick();
                }
            });
        }
        return true;
    }

}
