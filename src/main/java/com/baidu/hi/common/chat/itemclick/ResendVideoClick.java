/*
 * Handles a tap on a failed video message's resend control by taking the first matching case in
 * order: no network shows an alert, a status of 0 or 6 with the local video file gone shows a
 * toast, Wi-Fi shows the standard resend confirmation, and any other connection shows a
 * confirmation about uploading off Wi-Fi. Both confirmations hide the control and call
 * resendVideo, which acts only when the status is 0 or 6.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.widget.ChatListView;

import java.io.File;

/**
 * 重新发送视频消息
 */
class ResendVideoClick extends BaseItemClickListener {


    ResendVideoClick(Context context, BaseChatListItem listItem) {
        super(context, listItem);
    }

    @Override
    public void onClick(final View v) {
        // The network check comes first, so with no connection the file is never checked; both
        // alert buttons just return true and start no resend.
        if (!NetworkUtil.isConnected()) {
            v.setClickable(false);
            DialogManager.getInstance().showAlertDialog(context, context.getResources().getString(R.string.fshare_title_network_toast),
                    context.getResources().getString(R.string.fshare_no_network_toast),
                    context.getResources().getString(R.string.fshare_no_network_button), new DialogManager.DialogCallback() {
                        @Override
                        public boolean rightLogic() {
                            return true;
                        }

                        @Override
                        public boolean leftLogic() {
                            return true;
                        }
                    });
            v.setClickable(true);
        } else if ((chatInformation.getSentStatus() == 0 || chatInformation.getSentStatus() == 6)
                && !(new File(chatInformation.getVideoEntity().localPath).exists())) {
            // Reached only when connected, the status is 0 or 6 and nothing exists at the video
            // entity's localPath. For example, status 6 with the file deleted shows this toast and
            // no dialog, while status 6 with the file present falls through to the Wi-Fi check;
            // other statuses skip the file check.
            Toast.makeText(context, R.string.resent_fail_due_to_video_file_not_existed, Toast.LENGTH_SHORT).show();
        } else if (NetworkUtil.isWifi()) {
            v.setClickable(false);
            String resend = HiApplication.context.getResources().getString(R.string.resend);
            String resendMsg = HiApplication.context.getResources().getString(R.string.resend_message);
            String resendCncl = HiApplication.context.getResources().getString(R.string.resend_cancel);
            String resendEnt = HiApplication.context.getResources().getString(R.string.resend_enter);
            DialogManager.getInstance().showConfirmDialog(resend, resendMsg, resendCncl, resendEnt, new DialogManager.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    v.setVisibility(View.GONE);
                    resendVideo();
                    return true;
                }

                @Override
                public boolean leftLogic() {
                    return true;
                }
            });
            v.setClickable(true);
        } else {
            v.setClickable(false);
            String title = context.getResources().getString(R.string.video_not_wifi_title);
            String content = context.getResources().getString(R.string.video_not_wifi_upload_content);
            String cancelText = context.getResources().getString(R.string.video_not_wifi_cancel_text);
            String confirmText = context.getResources().getString(R.string.video_not_wifi_confirm_text);
            DialogManager.getInstance().showConfirmDialog(context, title, content, cancelText, confirmText, new DialogManager.DialogCallback() {
                @Override
                public boolean rightLogic() {
                    // The view is hidden before resendVideo runs, so it is hidden even when
                    // resendVideo then does nothing because the status is not 0 or 6.
                    v.setVisibility(View.GONE);
                    resendVideo();
                    return true;
                }

                @Override
                public boolean leftLogic() {
                    return true;
                }
            });
            v.setClickable(true);
        }
    }

    /**
     * For status 0 or 6 only, the entry is removed from the adapter, the list refreshed, then the
     * entry is handed to sendFailMessage; a null controller only logs. Any other status leaves the
     * list unchanged.
     */
    void resendVideo() {
        // 删除后再重发
        if (chatInformation.getSentStatus() == 0
                || chatInformation.getSentStatus() == 6) {
            ChatListView.ChatUiController chatController = listItem.getChatListView().getUiController();

            if (chatController == null) {
                LogUtil.e("RightVideoFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
            } else {
                ChatListAdapter chatListAdapter = listItem.getChatListView().getListAdapter();
                chatListAdapter.removeMessage(chatInformation);
                chatListAdapter.notifyDataSetChanged();
                chatController.sendFailMessage(chatInformation);
            }
        }
    }
}
