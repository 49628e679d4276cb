package com.baidu.hi.group.otto;

/**
 * Posted on the event bus when GroupListFragment has loaded its groups.
 */
public class GroupListFragmentInitFinishEvent {
}
