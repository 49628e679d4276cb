/*
 * Confirms and resends a failed share or name-card message. After the resend dialog is confirmed,
 * the message's share data must exist and be a name card, a NAMECARDERROR entry or a WEB link. The
 * view is then hidden, the entry removed from the adapter, the list refreshed and the message
 * given to the UI controller's sendFailMessage. Clicks are blocked only while the dialog is being
 * set up.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.DialogManager.DialogCallback;
import com.baidu.hi.share.ContentType;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.ChatListView.ChatUiController;

class ShareResendClickListener extends BaseItemClickListener {
    ShareResendClickListener(Context context, BaseChatListItem listItem) {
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
                // For display type 28, ChatItemClickBinder set this share message from the parsed
                // body. Without it, or with another content type, confirming does nothing.
                ShareMessage shareMessage = chatInformation.getShareMessage();
                if (shareMessage != null && (shareMessage.isNameCard() ||
                        ContentType.NAMECARDERROR.equals(shareMessage.getContentType()) ||
                        ContentType.WEB.equals(shareMessage.getContentType()))) {
                    ChatUiController chatUiController = listItem.getChatListView().getUiController();
                    // With no controller, the error is logged and the entry stays in the list.
                    if (null == chatUiController) {
                        LogUtil.e("RightShareOrVcardFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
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
