/*
 * Confirms and resends a failed text-like message, with clicks briefly blocked while the resend
 * dialog is set up. On confirm, rightLogic checks the display type, and the sub-type where needed,
 * against the same pairs ChatItemClickBinder uses for types 61, 70 and 76. It then hides the view,
 * removes the entry from the adapter, refreshes the list and passes the message to the UI
 * controller's sendFailMessage.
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

/**
 * 文本消息重新发送
 *
 */

class TextResendClickListener extends BaseItemClickListener {

    TextResendClickListener(Context context, BaseChatListItem listItem) {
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
                if (null == chatInformation) {
                    LogUtil.e("RightExpressionOrTextFailedOnClick", "MsgSender::arguments is null. ");
                    return true;
                }
                // Accepted are types 2, 18, 30, 36, 55, 56 and 72 with any sub-type, and types 61,
                // 70 and 76 only with sub-types 3, 1 and 4. For example, type 70 with sub-type 2
                // is logged as unsupported and not resent.
                int msgType = chatInformation.getDisplayMsgType();
                if ((msgType == 30 ||
                        msgType == 18 ||
                        msgType == 2 ||
                        msgType == 36 ||
                        msgType == 55 ||
                        msgType == 56 ||
                        msgType == 72) ||
                        (msgType == 61 && chatInformation.getSubType() == 3L) ||
                        (msgType == 70 && chatInformation.getSubType() == 1L) ||
                        (msgType == 76 && chatInformation.getSubType() == 4L)
                        ) {
                    ChatUiController chatUiController = listItem.getChatListView().getUiController();
                    // With no controller, the error is logged and the list stays as it is.
                    if (chatUiController == null) {
                        LogUtil.e("RightExpressionOrTextFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
                        return true;
                    }
                    v.setVisibility(View.GONE);
                    ChatListView tmpLV = listItem.getChatListView();
                    ChatListAdapter chatListAdapter = tmpLV.getListAdapter();
                    chatListAdapter.removeMessage(chatInformation);
                    chatListAdapter.notifyDataSetChanged();
                    chatUiController.sendFailMessage(chatInformation);
                } else {
                    //不符合要求类型
                    LogUtil.e("RightExpressionOrTextFailedOnClick", "Resend fail because the msg type not support. ");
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
