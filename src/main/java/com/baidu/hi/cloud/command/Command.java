package com.baidu.hi.cloud.command;

/**
 * Names shared by the cloud list commands.
 */
public final class Command {
    private Command() {
    }

    /**
     * The server-kept lists of ids: people followed, groups and topics not followed.
     */
    public enum ListType {
        FOLLOW_PERSON,
        UN_FOLLOW_GROUP,
        UN_FOLLOW_TOPIC
    }
}
