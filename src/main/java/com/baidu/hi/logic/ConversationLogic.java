package com.baidu.hi.logic;

import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to the conversation list (the conversation table) that other logic makes; every change
 * asks the list screen to show it (UI event 53).
 */
public class ConversationLogic {

    /** UI event: the conversation list changed. */
    public static final int EVENT_CONVERSATIONS_CHANGED = 53;

    private static final ConversationLogic instance = new ConversationLogic();

    public static ConversationLogic getInstance() {
        return instance;
    }

    private static void notifyChanged() {
        UIEvent.getInstance().sendEvent(EVENT_CONVERSATIONS_CHANGED);
    }

    /**
     * Writes the holder's marked columns, when there is one, and shows the list again.
     */
    public void refreshConversation(ConversationHolder holder) {
        if (holder != null) {
            ConversationManager.getInstance().update(holder);
        }
        notifyChanged();
    }

    /**
     * The offline messages are in and stored in their conversations.
     */
    public void onOfflineMsgsReceived(long logId) {
        notifyChanged();
    }

    /**
     * The name the list shows for a chat: the group name for groups and topics (types 2 and 6),
     * the person's name otherwise; null for a chat the phone knows nothing about.
     */
    public String getConversationName(int chatType, long chatId) {
        Conversation conversation = ConversationManager.getInstance().findConversation(chatId, chatType);
        if (conversation != null) {
            return chatType == 2 || chatType == 6 ? conversation.getGroupName() : conversation.getOppositeDisplayName();
        }
        Contact2 contact = chatType == 2 || chatType == 6 ? null : ContactManager3.getInstance().getContact(chatId);
        return contact != null ? contact.getDisplayName() : null;
    }

    /**
     * Stores a group's or topic's new message scheme in its conversation.
     */
    public void updateScheme(int chatType, long gid, int scheme, boolean refresh) {
        ConversationHolder holder = ConversationHolder.newInstance();
        ConversationManager.getInstance().queryConversation(gid, chatType, new String[]{"_id"}, holder);
        if (holder.getValue().getId() > -1) {
            holder.getValue().setScheme(scheme);
            holder.markScheme();
            ConversationManager.getInstance().update(holder);
            if (refresh) {
                notifyChanged();
            }
        }
    }

    /**
     * Carries the groups' current names into their conversations.
     */
    public void onGroupsUpdated(List<Group> groups) {
        for (Group group : groups) {
            ConversationHolder holder = ConversationHolder.newInstance();
            ConversationManager.getInstance().queryConversation(group.id, group.type, new String[]{"_id"}, holder);
            if (holder.getValue().getId() > -1) {
                holder.getValue().setGroupName(group.getDisplayName());
                holder.markGroupName();
                ConversationManager.getInstance().update(holder);
            }
        }
        notifyChanged();
    }

    /**
     * A group folded into the group assistant got a message. The assistant's entry shows the
     * newest of its groups' conversations, taken when the list loads: the list loads again.
     */
    public void updateAssistantMessage() {
        notifyChanged();
    }

    /**
     * The user has looked through the group assistant's groups: the list loads again, so the
     * assistant's entry is taken afresh from them.
     */
    public void resetAssistantMessage() {
        notifyChanged();
    }

    /**
     * The colleagues the user chats with one to one (single chats of the list), whether friends
     * or not, as far as the contacts know them.
     */
    public List<Contact2> getEnterpriseContacts() {
        List<Contact2> contacts = new ArrayList<>();
        for (Conversation conversation : ConversationManager.getInstance().getConversations(0, false, false)) {
            Contact2 contact = ContactManager3.getInstance().getContact(conversation.getOppositeUid());
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    public void deleteConversation(int chatType, long chatId) {
        ConversationManager.getInstance().delete(chatId, chatType);
        notifyChanged();
    }
}
