package com.baidu.hi.listener;

/**
 * A list fetch that can be run again, e.g. when a retry or a refresh timer fires.
 */
public interface RefreshListener {

    void refresh();
}
