package com.baidu.hi.common.event;

/**
 * The base of the screens that are told of message events.
 */
public interface MessageEventListener {
}
