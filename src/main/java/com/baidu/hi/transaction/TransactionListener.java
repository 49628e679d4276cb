package com.baidu.hi.transaction;

// CORE-DATA skeleton
public interface TransactionListener {
}
