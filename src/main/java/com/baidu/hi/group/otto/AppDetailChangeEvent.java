package com.baidu.hi.group.otto;

/**
 * Posted on the event bus when the apps of a group (their details or unread counts) changed, so
 * the screens that list them rebuild.
 */
public class AppDetailChangeEvent {

    private final long gid;

    public AppDetailChangeEvent(long gid) {
        this.gid = gid;
    }

    public long getGid() {
        return gid;
    }
}
