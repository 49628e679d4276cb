package com.baidu.hi.common.transaction;

/**
 * The base of the listeners that are told of message list changes.
 */
public interface BaseListener {
}
