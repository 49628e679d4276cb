package com.baidu.hi.contact.blacklist;

import java.util.List;

/**
 * Posted with one page of the blocked contacts' ids: whether the request succeeded, and whether
 * more pages follow.
 */
public class GetBlacklistIMIDEvent {

    private final List<Long> friendsList;
    private final boolean success;
    private final boolean hasMore;

    public GetBlacklistIMIDEvent(List<Long> friendsList, boolean success, boolean hasMore) {
        this.friendsList = friendsList;
        this.success = success;
        this.hasMore = hasMore;
    }

    public List<Long> getFriendsList() {
        return friendsList;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
