/*
 * Builds a long-press menu whose entries depend on the message type. The picked entry is passed,
 * with the message's plain text, to ChatActionBuilder.chooseAction.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.PopupManager;

class ForwardOnLongClick extends ChatLongClick {

    ForwardOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        // Type 2 gets five entries: forward-secondary, recall, reply, delete and more. Type 3 gets
        // four, in another order: reply, recall, delete and more. Any other type adds none, so the
        // popup then depends only on what the builder starts with.
        if (listItem.getChatInformation().getMsgType() == 2L) {
            messageMenuBuilder.addForwardSecondary().addRecall().addReply().addDelete().addMore();
        } else if (listItem.getChatInformation().getMsgType() == 3L) {
            messageMenuBuilder.addReply().addRecall().addDelete().addMore();
        }
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        final Integer[] ids = messageMenuBuilder.getIds();
        if (types.length != 0) {
            // If the builder starts empty, a tap at position 1 on a type 3 message reads types[1],
            // which is the recall entry.
            PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Built with the plain text and the true flag, as in the collect handler.
                    new ChatActionBuilder().chooseAction(types[position], context, listItem, chatInformation.getPlainText(), true).onClick();
                }
            });
        }
        return true;
    }

}
