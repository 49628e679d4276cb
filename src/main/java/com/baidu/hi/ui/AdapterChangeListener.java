package com.baidu.hi.ui;

/**
 * Told by a list adapter that its data changed.
 */
public interface AdapterChangeListener {

    /**
     * @param adapterType which adapter (e.g. 1 the friend list, 3 the sorted list)
     * @param dataSize    how many items it now holds
     */
    void notifyAdapterDataSetChanged(int adapterType, int dataSize);
}
