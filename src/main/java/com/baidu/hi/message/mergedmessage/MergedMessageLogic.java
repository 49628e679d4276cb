package com.baidu.hi.message.mergedmessage;

import android.net.Uri;

import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Merged messages: one card that stands for several messages of a chat. Its link names them:
 * ".../&lt;mid&gt;?chat_type=..&amp;chat_id=..&amp;msg_ids=id1,id2,..".
 */
public class MergedMessageLogic {

    private static final MergedMessageLogic INSTANCE = new MergedMessageLogic();

    /** The merged messages last opened or forwarded. */
    private MergedMsgViewerParams viewerParams;

    public static MergedMessageLogic getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the chat and message ids from a merged card's link; null when one is missing. A value
     * that is not a number throws NumberFormatException.
     */
    public static MergedMsgViewerParams parseViewerParams(String url) {
        Uri uri = Uri.parse(url);
        String chatType = uri.getQueryParameter("chat_type");
        String chatId = uri.getQueryParameter("chat_id");
        String ids = uri.getQueryParameter("msg_ids");
        if (chatType == null || chatId == null || ids == null || ids.isEmpty()) {
            return null;
        }
        List<Long> msgIds = new ArrayList<>();
        for (String id : ids.split(",")) {
            msgIds.add(Long.parseLong(id.trim()));
        }
        return new MergedMsgViewerParams(Integer.parseInt(chatType), Long.parseLong(chatId), msgIds);
    }

    public void setViewerParams(MergedMsgViewerParams viewerParams) {
        this.viewerParams = viewerParams;
    }

    /**
     * Forwards the messages the card stands for, each as it is, to targets the user picks; a
     * toast when none of them is stored here.
     */
    public void forwardMergedMessages(SelectActivity activity, int chatType, long chatId, List<Long> msgIds) {
        List<ChatInformation> messages = new ArrayList<>();
        for (long msgId : msgIds) {
            ChatInformation info = ChatManager.getInstance().getChatInformation(msgId, chatType);
            if (info != null && info.getChatId() == chatId) {
                messages.add(info);
            }
        }
        if (messages.isEmpty()) {
            ToastUtil.showToast(R.string.merged_msg_forward_fail);
            return;
        }
        ChatManager.getInstance().forwardMessages(activity, messages, false, true, true);
    }

    /** What a merged card names: its chat, its messages and its title. */
    public static class MergedMsgViewerParams {
        private final int chatType;
        private final long chatId;
        private final List<Long> msgIds;
        private String title;

        MergedMsgViewerParams(int chatType, long chatId, List<Long> msgIds) {
            this.chatType = chatType;
            this.chatId = chatId;
            this.msgIds = msgIds;
        }

        public int getChatType() {
            return chatType;
        }

        public long getChatId() {
            return chatId;
        }

        public List<Long> getMsgIds() {
            return msgIds;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
