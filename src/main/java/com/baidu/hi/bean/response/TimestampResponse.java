/*
 * Copies the four change stamps from the team_timestamp, friend_timestamp, blacklist_timestamp and
 * common_deleted_timestamp headers into final fields at construction. Each field holds whatever
 * response.getLong returns for its header.
 */
package com.baidu.hi.bean.response;

/**
 * Answer to get_timestamp: the server's change stamps, one header each.
 */
public class TimestampResponse extends BaseResponse {

    public final long teamTimestamp;

    public final long friendTimestamp;

    public final long blacklistTimestamp;

    public final long commonDeletedTimestamp;

    public TimestampResponse(BaseResponse response) {
        super(response);
        teamTimestamp = response.getLong("team_timestamp");
        friendTimestamp = response.getLong("friend_timestamp");
        blacklistTimestamp = response.getLong("blacklist_timestamp");
        commonDeletedTimestamp = response.getLong("common_deleted_timestamp");
    }
}
