/*
 * Asks the user to confirm resending a failed voice message, then resends it by one of two routes.
 * onClick first checks that the message has an audio object and, for status 6, that the local file
 * built from its md5 and type still exists. On confirm, a clip that is already uploaded is handed
 * to the list's UI controller. A clip that is not uploaded is marked status 5, stored again as a
 * new message with fresh times and keys, put back into the list and re-sent on TaskExecutor.
 */
package com.baidu.hi.common.chat.itemclick;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.baidu.hi.R;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.audio.AudioObject;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.logic.AudioLogic;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.logic.DialogManager.DialogCallback;
import com.baidu.hi.logic.ServerTimeLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.widget.ChatListView;
import com.baidu.hi.widget.ChatListView.ChatUiController;

import java.io.File;

/**
 * 音频条目点击事件
 *
 */

class AudioResendClickListener extends BaseItemClickListener {
    /**
     * The adapter is captured at construction, so the list item must already have a list view
     * then. The not-uploaded branch uses this adapter; the uploaded branch asks the list view
     * again.
     */
    final ChatListAdapter adapter;

    AudioResendClickListener(Context context, BaseChatListItem listItem) {
        super(context, listItem);
        this.adapter = listItem.getChatListView().getListAdapter();
    }

    @Override
    public void onClick(final View view) {
        // Clicks are blocked while the checks run, and each early return below turns them back on.
        view.setClickable(false);
        final AudioObject audioObj = chatInformation.getAudioObject();
        if (audioObj == null) {
            view.setClickable(true);
            return;
        }
        if (chatInformation.getSentStatus() == 6) {
            // 判断audio的文件是否存在，不存在则提示文件不存在
            chatInformation.audioObject.localPath = Constant.AUDIO_DIR
                    + "" + audioObj.md5
                    + "." + audioObj.type;
            if (!new File(chatInformation.audioObject.localPath).exists()) {
                Toast.makeText(context, R.string.resent_fail_due_to_voice_file_not_existed,
                        Toast.LENGTH_SHORT).show();
                view.setClickable(true);
                return;
            }
        }
        String resend = context.getResources().getString(R.string.resend);
        String resendMessage = context.getResources().getString(R.string.resend_message);
        String resendCancel = context.getResources().getString(R.string.resend_cancel);
        String resendEnter = context.getResources().getString(R.string.resend_enter);
        DialogCallback dialogCallback = new DialogCallback() {
            @Override
            public boolean rightLogic() {
                // With no current user, nothing is resent.
                if (AccountManager.getInstance().getCurrentUser() != null) {
                    if (chatInformation.getAudioObject().uploaded) {
                        ChatUiController chatUiController = listItem.getChatListView().getUiController();
                        if (chatUiController == null) {
                            LogUtil.e("RightAudioFailedOnClick", "MsgSender::arguments is null. " + chatInformation);
                            return true;
                        }
                        view.setVisibility(View.GONE);
                        ChatListView tmpLV = listItem.getChatListView();
                        ChatListAdapter chatListAdapter = tmpLV.getListAdapter();
                        chatListAdapter.removeMessage(chatInformation);
                        chatListAdapter.notifyDataSetChanged();
                        chatUiController.sendFailMessage(chatInformation);
                    } else {
                        // Order matters here: the old entry leaves the adapter and its status is
                        // saved as 5 before a clone is inserted as a new message.
                        view.setVisibility(View.GONE);
                        adapter.removeMessage(chatInformation);
                        adapter.notifyDataSetChanged();
                        chatInformation.setSentStatus(5);
                        ChatManager.getInstance().updateSentStatus(chatInformation, chatInformation.getSentStatus());
                        final ChatMessage xMessage = adapter.cloneToXMessage(chatInformation);
                        long date = System.currentTimeMillis();
                        // The clone gets the server time as its time string and the local clock as
                        // its formatted time.
                        final long serverTime = ServerTimeLogic.getInstance().getServerTime();
                        xMessage.setTimeString(String.valueOf(serverTime));
                        xMessage.setFormattedTime(String.valueOf(date));
                        // The key is the server time shifted left by 20 bits, so its low 20 bits
                        // are zero; a server time of 3 gives 3 << 20 = 3145728.
                        xMessage.setMsgKeyOne(serverTime << 20);
                        long messageId;
                        // Whatever the message type, messageId comes from
                        // ChatManager.insertMessage.
                        switch (xMessage.getMsgType()) {
                            case 2:
                                messageId = ChatManager.getInstance().insertMessage(xMessage);
                                break;
                            case 6:
                                messageId = ChatManager.getInstance().insertMessage(xMessage);
                                break;
                            default:
                                messageId = ChatManager.getInstance().insertMessage(xMessage);
                                break;
                        }
                        // The new id, time, key and account are copied back so the list entry
                        // matches the stored message before setAddView shows it.
                        chatInformation.setMsgId(messageId);
                        chatInformation.setMsgCtime(String.valueOf(xMessage.getTimeString()));
                        chatInformation.setMsgKeyOne(xMessage.getMsgKeyOne());
                        chatInformation.setAccount(xMessage.getAccount());
                        xMessage.setMsgId(messageId);
                        listItem.getChatListView().setAddView(chatInformation);
                        // 开始发送
                        TaskExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                AudioLogic.getInstance().resendAudio(xMessage, true);
                            }
                        });
                    }
                }
                return true;
            }

            @Override
            public boolean leftLogic() {
                return true;
            }
        };

        DialogManager.getInstance().showConfirmDialog(resend, resendMessage, resendCancel, resendEnter, dialogCallback);
        // Clicks come back as soon as showConfirmDialog returns, not when the user answers.
        view.setClickable(true);
    }
}
