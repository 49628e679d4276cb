/*
 * Holds the sync stamps of the team, friend, blacklist, common-deleted and block lists as plain
 * fields. The response constructor copies four of them and leaves blockTimestamp at 0, and
 * toString prints all five on one line.
 */
package com.baidu.hi.entity;

import com.baidu.hi.bean.response.TimestampResponse;

public class Timestamp {

    public long teamTimestamp;
    public long blacklistTimestamp;
    public long commonDeletedTimestamp;
    public long friendTimestamp;
    public long blockTimestamp;

    public Timestamp() {
    }

    /** The stamps the server sent in its get_timestamp answer. */
    public Timestamp(TimestampResponse response) {
        teamTimestamp = response.teamTimestamp;
        blacklistTimestamp = response.blacklistTimestamp;
        commonDeletedTimestamp = response.commonDeletedTimestamp;
        friendTimestamp = response.friendTimestamp;
    }

    @Override
    public String toString() {
        return "team=" + teamTimestamp + " friend=" + friendTimestamp + " blacklist=" + blacklistTimestamp
                + " common_deleted=" + commonDeletedTimestamp + " block=" + blockTimestamp;
    }
}
