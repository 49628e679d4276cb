package com.baidu.hi.listener;

import java.util.List;

/**
 * The list side of a DataListLoader: loads its data off the main thread and takes it back on the
 * main thread.
 */
public interface UpdateListDataListener<T> {

    /** Runs off the main thread. */
    List<T> loadListData(int startIndex);

    boolean isListEmpty();

    void onListDataLoaded(List<T> data);

    /** Told after the data of a load, and of a reload of a list that had data. */
    void onListDataUpdated();
}
