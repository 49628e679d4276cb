package com.baidu.hi.adapter;

import com.baidu.hi.cache.ContactCache2;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.entity.Group;
import com.baidu.hi.logic.ContactManager3;

import java.util.Iterator;
import java.util.List;

/**
 * Steps the conversation lists share: loading the details of their chats, and dropping the chats
 * that are gone.
 */
public class ConversationListAdapter2 {

    /** Loads (into the caches) the contact, group or public account of every chat. */
    public static void prefetchDetails(List<Conversation> list) {
        if (list == null) {
            return;
        }
        for (Conversation c : list) {
            if (c == null) {
                continue;
            }
            if (c.getType() == 2 || c.getType() == 6) {
                GroupCache.getInstance().getGroup(c.getGid(), true);
            } else if (c.getType() == 7) {
                ContactCache2.getInstance().getContact(c.getOppositeUid());
            } else if (c.getType() == 1) {
                ContactManager3.getInstance().getContact(c.getOppositeUid());
            }
        }
    }

    /** Drops empty entries, the groups and topics one is no longer in, and unknown public accounts. */
    public static void removeInvalidItems(List<Conversation> list) {
        if (list == null) {
            return;
        }
        for (Iterator<Conversation> it = list.iterator(); it.hasNext(); ) {
            Conversation c = it.next();
            if (c == null) {
                it.remove();
            } else if (c.getType() == 2 || c.getType() == 6) {
                Group group = GroupCache.getInstance().getGroup(c.getGid(), false);
                if (group == null || group.validated == 0) {
                    it.remove();
                }
            } else if (c.getType() == 7 && ContactCache2.getInstance().getContactFromCache(c.getOppositeUid()) == null) {
                it.remove();
            }
        }
    }
}
