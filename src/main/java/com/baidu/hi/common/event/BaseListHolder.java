package com.baidu.hi.common.event;

/**
 * The base of the objects that carry extra data along with a message event.
 */
public abstract class BaseListHolder {
}
