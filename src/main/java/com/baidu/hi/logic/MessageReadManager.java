package com.baidu.hi.logic;

import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;

/**
 * How far the user has read each chat: the key of the last message read, kept in the chat's
 * conversation row (read_timestamp). Messages at or below it count as read.
 */
public class MessageReadManager {

    private static final MessageReadManager instance = new MessageReadManager();

    public static MessageReadManager getInstance() {
        return instance;
    }

    private static ConversationHolder query(long chatId, int chatType) {
        ConversationHolder holder = ConversationHolder.newInstance();
        ConversationManager.getInstance().queryConversation(chatId, chatType,
                new String[]{"_id", "msg_key_one", "read_timestamp"}, holder);
        return holder;
    }

    /**
     * The key of the last message read in the chat, 0 when nothing is recorded.
     */
    public long getReadMessageId(long chatId, int chatType) {
        ConversationHolder holder = query(chatId, chatType);
        return holder.getValue().getId() > -1 ? holder.getValue().getReadTimestamp() : 0L;
    }

    /**
     * Records the read position of a chat: readKey, or when that is not known (-1) the base key
     * of the message before the first unread one.
     *
     * @param msgId2    the server id of that message
     * @param baseMsgId its base key
     */
    public void setReadMessageId(long readKey, long chatId, int chatType, long msgId2, long baseMsgId) {
        ConversationHolder holder = query(chatId, chatType);
        if (holder.getValue().getId() > -1) {
            long key = readKey > 0 ? readKey : baseMsgId;
            holder.getValue().setReadTimestamp(key);
            holder.getContentValues().put("read_timestamp", key);
            LogUtil.d("MessageReadManager", "read position of " + chatId + "|" + chatType + ": " + key + "|" + msgId2);
            ConversationManager.getInstance().update(holder);
        }
    }

    /**
     * Marks the whole chat read, off the main thread.
     */
    public void markAllReadAsync(final long chatId, final int chatType) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ConversationHolder holder = query(chatId, chatType);
                if (holder.getValue().getId() > -1) {
                    holder.getValue().setUnreadCount(0);
                    holder.markUnreadCount();
                    holder.getContentValues().put("read_timestamp", holder.getValue().getMsgKeyOne());
                    ConversationManager.getInstance().update(holder);
                    ConversationLogic.getInstance().refreshConversation(null);
                }
            }
        });
    }
}
