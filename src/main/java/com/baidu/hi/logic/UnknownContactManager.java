package com.baidu.hi.logic;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.db.ContactDao;

/**
 * The friends known only by their id after a login: their rows are stored (update time 0) until
 * their details are fetched.
 */
public final class UnknownContactManager {

    private static final UnknownContactManager INSTANCE = new UnknownContactManager();

    private UnknownContactManager() {
    }

    public static UnknownContactManager getInstance() {
        return INSTANCE;
    }

    /** How many friends still lack their details (logId: the login asking). */
    public int getUnknownCount(long logId) {
        return ContactDao.getInstance().count("update_time=?", new String[]{"0"});
    }

    /** The number of friends fetched in the last login's friend query. */
    public void saveFriendCount(int count) {
        PreferenceUtil.putInt("friend_count", count);
    }
}
