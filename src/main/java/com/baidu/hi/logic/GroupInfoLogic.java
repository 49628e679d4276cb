package com.baidu.hi.logic;

import com.baidu.hi.entity.Group;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Group info gathered for the open group info screen, by group id. The screen empties it when it
 * closes, so a later screen starts from the stored data again.
 */
public class GroupInfoLogic {
    private static final GroupInfoLogic INSTANCE = new GroupInfoLogic();

    private final Map<Long, Group> groups = new ConcurrentHashMap<>();

    public static GroupInfoLogic getInstance() {
        return INSTANCE;
    }

    private GroupInfoLogic() {
    }

    public void clear() {
        groups.clear();
    }
}
