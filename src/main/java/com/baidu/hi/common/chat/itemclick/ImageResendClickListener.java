/*
 * Confirms and resends a failed image message. onClick blocks clicks, shows the resend dialog, and
 * turns clicks back on as soon as the dialog is shown. On confirm, it re-checks that the display
 * type is 3 or 28, the types ChatItemClickBinder routes here. It then hides the view, removes the
 * entry from the adapter, refreshes the list and hands the message to the UI controller's
 * sendFailMessage.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.DialogManager.DialogCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.ChatListView.ChatUiController;

class ImageResendClickListener extends BaseItemClickListener {
    ImageResendClickListener(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        v.setClickable(false);
        String resend = HiApplication.context.getResources().getString(R.string.resend);
        String resendMessage = HiApplication.context.getResources().getString(R.string.resend_message);
        String resendCancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        String resendEnter = HiApplication.context.getResources().getString(R.string.resend_enter);
        DialogCallback dialogCallback = new DialogCallback() {
            @Override
            public boolean rightLogic() {
                int displayType = chatInformation.getDisplayMsgType();
                if (displayType == 3 || displayType == 28) {
                    ChatUiController chatUiController = listItem.getChatListView().getUiController();
                    // A missing controller is logged and the list is left untouched.
                    if (chatUiController == null) {
                        LogUtil.e("RightImgFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
                        return true;
                    }
                    v.setVisibility(View.GONE);
                    ChatListView tmpLV = listItem.getChatListView();
                    ChatListAdapter chatListAdapter = tmpLV.getListAdapter();
                    chatListAdapter.removeMessage(chatInformation);
                    chatListAdapter.notifyDataSetChanged();
                    chatUiController.sendFailMessage(chatInformation);
                }
                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        };

        DialogManager.getInstance().showConfirmDialog(resend, resendMessage, resendCancel, resendEnter, dialogCallback);
        v.setClickable(true);
    }
}
