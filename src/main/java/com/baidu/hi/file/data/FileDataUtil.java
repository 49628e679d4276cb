package com.baidu.hi.file.data;

import com.baidu.hi.db.GroupMemberDBUtil;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.logic.GroupLogic;

import java.util.HashSet;
import java.util.Set;

/**
 * Who may manage the files of a chat.
 */
public class FileDataUtil {
    /**
     * The owner of a group (type 2); 0 for other chats, which have none known here.
     */
    public static long getCreatorId(int type, long chatId) {
        if (type != 2) {
            return 0;
        }
        Group group = GroupLogic.getInstance().getGroup(chatId);
        return group == null ? 0 : group.baseId;
    }

    /**
     * The imids of the group's owner and managers as stored; null when none can be read.
     */
    public static Set<Long> getGroupManagerImids(long chatId) {
        GroupMemberDBUtil db = GroupMemberDBUtil.getInstance();
        if (db == null) {
            return null;
        }
        Set<Long> imids = new HashSet<>();
        for (GroupMember member : db.listManagers(chatId)) {
            imids.add(member.orderTag);
        }
        return imids;
    }
}
