/*
 * Holds one conversation: its type and chat id, the latest message and times, read and unread
 * state, draft, the muted, top, hidden and deleted flags, and the messages loaded for it in items.
 * copy takes a snapshot of the scalar state without the message list.
 */
package com.baidu.hi.entity;

import java.util.ArrayList;
import java.util.List;

public class ChatSession {
    public int type;

    public long chatId;

    public String username;

    public String lastMessage;

    public int showType;

    public String avatar;

    public String title;

    public String draft;

    public long lastRead;

    public long lastTime;

    public int unreadCount;

    public long createTime;

    public boolean muted;

    public boolean isTop;

    public long sortTime;

    public String lastMessageId;

    public String extra;

    public boolean hidden;

    public String icon;

    public boolean deleted;

    public final List<ChatMessage2> items = new ArrayList<>();

    public ChatSession() {

    }

    /**
     * Copies every field except items. Because items is final and created per instance, the copy
     * starts with its own empty list, and later changes to either list don't reach the other. The
     * String values are shared between the two objects.
     */
    public ChatSession copy() {
        ChatSession chatSession = new ChatSession();
        chatSession.type = type;
        chatSession.chatId = chatId;
        chatSession.username = username;
        chatSession.lastMessage = lastMessage;
        chatSession.showType = showType;
        chatSession.avatar = avatar;
        chatSession.title = title;
        chatSession.draft = draft;
        chatSession.lastRead = lastRead;
        chatSession.lastTime = lastTime;
        chatSession.unreadCount = unreadCount;
        chatSession.createTime = createTime;
        chatSession.muted = muted;
        chatSession.isTop = isTop;
        chatSession.sortTime = sortTime;
        chatSession.lastMessageId = lastMessageId;
        chatSession.extra = extra;
        chatSession.hidden = hidden;
        chatSession.icon = icon;
        chatSession.deleted = deleted;
        return chatSession;
    }

}
