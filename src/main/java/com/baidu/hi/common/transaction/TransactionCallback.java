package com.baidu.hi.common.transaction;

/**
 * The listener of a transaction; each kind of transaction adds its result method.
 */
public interface TransactionCallback {
}
