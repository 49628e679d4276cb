package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.SysMessage;

import java.util.List;
import java.util.Map;

/**
 * The chat sessions of the conversation list: brings their rows up to date with the messages
 * that arrive or go away.
 */
public class ChatSessionManager {

    private static final ChatSessionManager instance = new ChatSessionManager();

    public static ChatSessionManager getInstance() {
        return instance;
    }

    /**
     * New messages, grouped by the chat they belong to; none while no account's conversation table
     * is open (a message then would stop the receiving thread).
     */
    public void updateSessions(Map<String, List<ChatMessage>> messagesByChat) {
        if (!needsConversation(0)) {
            return;
        }
        for (List<ChatMessage> messages : messagesByChat.values()) {
            ConversationSyncLogic.getInstance().processReceiveMessageSync(messages);
        }
    }

    public void updateSystemMessage(SysMessage message, int unreadCount) {
        ConversationSyncLogic.getInstance().processSysMessage(message, unreadCount, HiApplication.isOnline());
    }

    /**
     * Shows the chat's latest remaining message again, after messages were deleted or changed.
     */
    public void refreshSession(long chatId, int chatType) {
        ConversationSyncLogic.getInstance().processRefreshConversationSync(chatId, chatType, 0L);
    }

    /**
     * Starts an empty single-chat session with imid in the list, when there is none yet.
     */
    public void openSession(long imid) {
        ConversationHolder holder = ConversationHolder.newInstance();
        ConversationManager.getInstance().queryConversation(imid, 1, new String[]{"_id"}, holder);
        if (holder.getValue().getId() <= -1) {
            Conversation conversation = holder.getValue();
            conversation.setOppositeUid(imid);
            conversation.setType(1);
            conversation.setEffective(true);
            conversation.setVisible(true);
            conversation.setTimestamp(System.currentTimeMillis());
            holder.markImId().markType().markEffective().markVisible().markTimestamp();
            ConversationLogic.getInstance().refreshConversation(holder);
        }
    }

    /**
     * Whether messages of the kind (1: the system box) get a row in the conversation list: only
     * while an account is signed in, which is when the list's table exists.
     */
    public static boolean needsConversation(int kind) {
        return ConversationManager.getInstance() != null;
    }

    /**
     * The unread messages of all conversations together.
     */
    public int getUnreadTotal() {
        int total = 0;
        for (Conversation conversation : ConversationManager.getInstance().getConversations()) {
            total += conversation.getUnreadCount();
        }
        return total;
    }
}
