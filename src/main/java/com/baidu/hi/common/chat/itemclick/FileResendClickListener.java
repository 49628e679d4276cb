/*
 * Resends a failed file-share message after up to two confirmations. onClick shows the resend
 * dialog, and confirming calls confirmNetworkAndSend. That method resends at once on Wi-Fi, asks
 * again before sending on any other network, and shows an alert with no send action when offline.
 * resendFileMessage takes the failed entry out of the list and passes the message to the UI
 * controller's sendFailMessage.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.file.bos.util.BOSNetworkTypeUtil;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.DialogManager.DialogCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.ChatListView.ChatUiController;

class FileResendClickListener extends BaseItemClickListener {
    FileResendClickListener(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        v.setClickable(false);
        // The resend dialog texts come from the application context, while the network dialogs
        // below use the listener's context.
        String resend = HiApplication.context.getResources().getString(R.string.resend);
        String resendMessage = HiApplication.context.getResources().getString(R.string.resend_message);
        String resendCancel = HiApplication.context.getResources().getString(R.string.resend_cancel);
        String resendEnter = HiApplication.context.getResources().getString(R.string.resend_enter);
        DialogCallback dialogCallback = new DialogCallback() {
            @Override
            public boolean rightLogic() {
                confirmNetworkAndSend(v);
                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        };
        DialogManager.getInstance().showConfirmDialog(resend, resendMessage, resendCancel, resendEnter, dialogCallback);
        // Clicks come back once the dialog is shown, before the user answers.
        v.setClickable(true);
    }

    void confirmNetworkAndSend(final View v) {
        // 判断网络状态
        if (BOSNetworkTypeUtil.isNetworkConnected(context)) {
            if (BOSNetworkTypeUtil.NetworkType.TYPE_WIFI == BOSNetworkTypeUtil
                    .getNetworkType(context)) {
                resendFileMessage(v);
            } else {
                // 提示是否在非wifi下发送
                DialogManager.getInstance().showConfirmDialog(context,
                        context.getString(R.string.fshare_title_toast),
                        context.getString(R.string.fshare_networktoast_upload),
                        context.getString(R.string.fshare_button_cancel),
                        context.getString(R.string.fshare_button_send),
                        new DialogCallback() {

                            @Override
                            public boolean rightLogic() {
                                resendFileMessage(v);
                                return true;
                            }

                            @Override
                            public boolean leftLogic() {
                                return true;
                            }
                        });
            }
        } else {
            // 提示网络不可用
            DialogManager.getInstance().showAlertDialog(context,
                    context.getString(R.string.fshare_title_network_toast),
                    context.getString(R.string.fshare_no_network_toast),
                    context.getString(R.string.fshare_no_network_button),
                    new DialogCallback() {

                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    });
        }
    }

    void resendFileMessage(final View v) {
        // Only messages that carry file-share data and have sent status 0 or 6 are resent;
        // anything else returns without a log.
        if (chatInformation.getFileShare() != null
                && (chatInformation.getSentStatus() == 0 || chatInformation.getSentStatus() == 6)) {
            ChatUiController chatUiController = listItem.getChatListView().getUiController();
            // Without a UI controller nothing changes: the view stays visible and the entry stays
            // in the list.
            if (chatUiController == null) {
                LogUtil.e("RightFshareMsgFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
                return;
            }
            // The failed bubble's view is hidden and the entry removed before the message reaches
            // sendFailMessage.
            v.setVisibility(View.GONE);
            ChatListView tmpLV = listItem.getChatListView();
            ChatListAdapter chatListAdapter = tmpLV.getListAdapter();
            chatListAdapter.notifyDataSetChanged();
            chatListAdapter.removeMessage(chatInformation);
            chatListAdapter.notifyDataSetChanged();
            chatUiController.sendFailMessage(chatInformation);

        }
    }
}
