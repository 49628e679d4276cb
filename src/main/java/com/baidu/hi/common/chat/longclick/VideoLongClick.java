/*
 * Builds the long-press menu for a video message from its sentStatus, its special-message flag and
 * its video entity, then shows a popup whose picks are reported under 15 and run through the
 * action builder.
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
 * 长按视频
 */
class VideoLongClick extends ChatLongClick {

    /**
     * Compared with sentStatus: status 1 adds Forward and, for non-special messages, Recall and
     * possibly Forward to cloud.
     */
    private static final int VIDEO = 1;

    VideoLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    /**
     * 长按菜单
     *
     * @param view 长按view
     * @return 是否响应
     */
    @Override
    public boolean onLongClick(View view) {
        super.onLongClick(view);

        MessageMenuBuilder menuBuilder = new MessageMenuBuilder(context);

        if (chatInformation.sentStatus == VIDEO) {
            menuBuilder.addForward();
        }

        if (chatInformation.isNotSpecialMsg()) {

            if (chatInformation.sentStatus == VIDEO) {
                menuBuilder.addRecall();
                // Forward to cloud also needs ContactManager2 to judge its getSdurl value valid,
                // and the video entity and its fid to be non-null.
                if (ContactManager2.getInstance().isUrlValid(ContactManager2.getInstance().getSdurl())
                        && chatInformation.getVideoEntity() != null
                        && chatInformation.getVideoEntity().fid != null) {
                    menuBuilder.addForwardToCloud();
                }
            }
            // Save and Reply are added for every non-special message whatever its status; special
            // messages can get only Forward.
            menuBuilder.addSave().addReply();

            if (chatInformation.isSendable()) {
                menuBuilder.addDelete();
            }

            menuBuilder.addMore();
        }

        final String[] menuTitles = menuBuilder.getTitles();
        final Integer[] menuTypes = menuBuilder.getTypes();
        final Integer[] menuIds = menuBuilder.getIds();

        // An empty types array returns false and leaves the long press unconsumed, whereas true is
        // returned once a popup is shown.
        if (menuTypes.length == 0) {
            return false;
        }

        PopupManager.getInstance().showPopupMenu(
                context, view,
                listItem.getChatListView(),
                menuTitles, menuIds,
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        BusinessReport.report(15, menuTypes[position], 0);
                        new ChatActionBuilder().buildAction(menuTypes[position], context, listItem).onClick();
                    }
                });

        return true;
    }
}
