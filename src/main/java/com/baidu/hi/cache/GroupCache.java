package com.baidu.hi.cache;

import com.baidu.hi.db.GroupDBUtil;
import com.baidu.hi.entity.Group;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The groups in memory, by id; a group not cached can be read from the group table.
 */
public class GroupCache {

    private static final GroupCache INSTANCE = new GroupCache();

    private final ConcurrentHashMap<Long, Group> groups = new ConcurrentHashMap<>();

    public static GroupCache getInstance() {
        return INSTANCE;
    }

    /** The cached group; with loadLocal a group not cached is read from the table (and cached). */
    public Group getGroup(long gid, boolean loadLocal) {
        Group group = groups.get(gid);
        if (group == null && loadLocal && GroupDBUtil.getInstance() != null) {
            group = GroupDBUtil.getInstance().get(gid);
            if (group != null) {
                groups.put(gid, group);
            }
        }
        return group;
    }

    public void putGroup(Group group) {
        if (group != null) {
            groups.put(group.id, group);
        }
    }

    public void putGroups(List<Group> list) {
        for (Group group : list) {
            putGroup(group);
        }
    }

    public void removeGroup(long gid) {
        groups.remove(gid);
    }
}
