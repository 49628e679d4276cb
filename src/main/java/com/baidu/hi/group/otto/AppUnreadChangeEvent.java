package com.baidu.hi.group.otto;

/**
 * Posted on the event bus when the unread counts of group apps may have changed.
 */
public class AppUnreadChangeEvent {
}
