/*
 * Shows a long-press menu of delete and more. On a pick it sends a business report whose category
 * depends on the message type, then runs the action that ChatActionBuilder.buildAction builds for
 * the list item.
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

class ReportTypeOnLongClick extends ChatLongClick {

    ReportTypeOnLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);
        MessageMenuBuilder messageMenuBuilder = new MessageMenuBuilder(context);
        messageMenuBuilder.addDelete().addMore();
        String[] titles = messageMenuBuilder.getTitles();
        final Integer[] types = messageMenuBuilder.getTypes();
        Integer[] ids = messageMenuBuilder.getIds();
        if (types.length != 0) {
            // The message type is read when an entry is tapped, not when the menu opens.
            PopupManager.getInstance().showPopupMenu(context, view, listItem.getChatListView(), titles, ids, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Types 39 and 40 share category 14 by falling through; every other type
                    // reports under category 9. Example: for a type 40 message, a tapped entry of
                    // type t sends report(14, t, 0).
                    switch (listItem.getChatInformation().getMsgType()) {
                        case 39:
                        case 40:
                            BusinessReport.report(14, types[position], 0);
                            break;
                        default:
                            BusinessReport.report(9, types[position], 0);
                            break;
                    }
                    new ChatActionBuilder().buildAction(types[position], context, listItem).onClick();
                }
            });
        }
        return true;
    }
}
