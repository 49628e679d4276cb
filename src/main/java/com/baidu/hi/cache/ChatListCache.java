package com.baidu.hi.cache;

import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.entity.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list of the signed-in account, as the conversation table holds it.
 */
public class ChatListCache {

    /** The effective conversations; empty when no account is signed in. */
    public static List<Conversation> getChatList() {
        ConversationManager manager = ConversationManager.getInstance();
        return manager == null ? new ArrayList<Conversation>() : manager.getConversations();
    }
}
