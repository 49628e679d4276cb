/*
 * Shows the long-press menu for a file-share card. After the shared long-press setup it toasts and
 * logs when the message has no custom message object; otherwise it builds the menu from the card's
 * file status and opens a popup whose picks are reported and turned into chat actions.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.menu.MessageMenuBuilder;
import com.baidu.hi.common.chat.action.ChatActionBuilder;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.file.bos.FileStatus;
import com.baidu.hi.logic.PopupManager;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ToastUtil;

/**
 * 长按fshare卡片
 */
class BoothCardLongClick extends ChatLongClick {

    public BoothCardLongClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(View v) {
        super.onLongClick(v);
        if (chatInformation.getCustomMessage() == null) {
            ToastUtil.showToast(R.string.fshare_detail_open_fail);
            LogUtil.e("BoothCardOnLongClick", "ChatListViewAdpater::initFShareListener"
                    + "::ChatListItem::onClick::fSharefile == null");
        } else {
            MessageMenuBuilder menuBuilder = new MessageMenuBuilder(context);
            // 根据fshare文件状态显示相应的长按菜单
            if (chatInformation.getCustomMessage().getFileStatus() == FileStatus.FAILED) {
                menuBuilder.addDelete().addMore();
            }

            final String[] menuTitles = menuBuilder.getTitles();
            final Integer[] menuIds = menuBuilder.getIds();
            final Integer[] menuTypes = menuBuilder.getTypes();

            // A null or empty types or titles array ends here with true, so the long press is
            // consumed without a popup.
            if (menuTypes == null || menuTypes.length == 0
                    || menuTitles == null || menuTitles.length == 0) {
                return true;
            }

            PopupManager.getInstance().showPopupMenu(
                    context, v,
                    listItem.getChatListView(),
                    menuTitles, menuIds,
                    new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // The tapped position selects a type from the captured menuTypes
                            // array; that type is reported under 17, then built into an action
                            // that is run at once.
                            BusinessReport.report(17, menuTypes[position], 0);
                            new ChatActionBuilder().buildAction(menuTypes[position],
                                    context, listItem).onClick();
                        }
                    });
        }
        return true;
    }
}
