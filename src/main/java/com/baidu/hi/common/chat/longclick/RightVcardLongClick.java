/*
 * Shows the long-press menu for a shared contact card when isChatMsgType holds. Forward, Recall,
 * Reply and Delete are added by separate checks on the message, and More is added in every case. A
 * pick is reported under 11 and run through the action builder; other message types get no menu,
 * but the press is still consumed.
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
 * 长按右侧分享名片
 */
class RightVcardLongClick extends ChatLongClick {

    RightVcardLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        super.onLongClick(v);
        LogUtil.i("RightVcardOnLongClick", "onLongClick::右侧分享名片");
        if (chatInformation.isChatMsgType()) {

            MessageMenuBuilder menuBuilder = new MessageMenuBuilder(context);

            // Forward needs a share message that is present and reports itself forwardable; a null
            // share message just leaves the entry out.
            if (chatInformation.getShareMessage() != null &&
                    chatInformation.getShareMessage().isForwardable()) {
                menuBuilder.addForwardAlt();
            }
            // Recall here depends only on send success, with no isNotSpecialMsg check, unlike
            // Reply just below.
            if (chatInformation.isSendSucceeded()) {
                menuBuilder.addRecall();
            }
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
                            BusinessReport.report(11, menuTypes[position], 0);
                            new ChatActionBuilder().buildAction(menuTypes[position], context, listItem).onClick();
                        }
                    });
        }
        // True is returned in both branches, so Android does not follow this long press with a
        // click.
        return true;
    }
}
