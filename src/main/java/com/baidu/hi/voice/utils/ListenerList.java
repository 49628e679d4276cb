package com.baidu.hi.voice.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners waiting for a reply. A listener may remove itself, or the list may be cleared, while
 * getList() is iterated: iteration runs over the list as it was when it began.
 */
public class ListenerList<T> {
    private final CopyOnWriteArrayList<T> list = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        list.addIfAbsent(listener);
    }

    public void remove(T listener) {
        list.remove(listener);
    }

    public void clear() {
        list.clear();
    }

    public List<T> getList() {
        return list;
    }
}
