package com.baidu.hi.common.transaction;

/**
 * The base of the objects that carry a list of messages as a transaction's result.
 */
public abstract class BaseListHolder {
}
