/*
 * Handles a tap on a failed message's resend control: it asks for confirmation, and on confirm
 * removes the message from the chat list and hands it back to the chat UI controller to be sent
 * again. The dialog callback reads the listItem and chatInformation inherited from the base
 * listener, so they are read when the user confirms, not when the tap happens.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;

/**
 * 重新发送消息
 */
class ResendMessageClick extends BaseItemClickListener {

    ResendMessageClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        v.setClickable(false);
        String resend = HiApplication.context.getResources().getString(R.string.resend);
        String resendMsg = HiApplication.context.getResources().getString(R.string.resend_message);
        String resendCncl = HiApplication.context.getResources().getString(R.string.resend_cancel);
        String resendEnt = HiApplication.context.getResources().getString(R.string.resend_enter);
        DialogManager.getInstance().showConfirmDialog(resend, resendMsg, resendCncl, resendEnt, new DialogManager.DialogCallback() {
            @Override
            public boolean rightLogic() {
                ChatListView.ChatUiController chatController = listItem.getChatListView().getUiController();

                // If the controller or the message is missing, nothing is removed or sent; the
                // error is only logged, and true is still returned, as it is on success.
                if (chatController == null || chatInformation == null) {
                    LogUtil.e("RightTodoMsgFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
                } else {
                    // Order matters: hide the resend control, drop the failed entry from the
                    // adapter and refresh the list, then pass the same ChatInformation object to
                    // sendFailMessage.
                    v.setVisibility(View.GONE);
                    ChatListAdapter chatListAdapter = listItem.getChatListView().getListAdapter();
                    chatListAdapter.removeMessage(chatInformation);
                    chatListAdapter.notifyDataSetChanged();

                    chatController.sendFailMessage(chatInformation);
                }
                return true;
            }

            @Override
            public boolean leftLogic() {
                // Cancel does no work beyond returning true.
                return true;
            }
        });
        v.setClickable(true);
    }
}
