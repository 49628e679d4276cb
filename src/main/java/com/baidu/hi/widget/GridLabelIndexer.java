package com.baidu.hi.widget;

/**
 * The labels (e.g. dates) of a grid's items, and the rows where a new label starts.
 */
public abstract class GridLabelIndexer {

    private final int spanCount;
    private int count;

    public GridLabelIndexer(int count, int spanCount) {
        this.count = count;
        this.spanCount = spanCount;
    }

    /** The label of the item at index; "" for a negative index. */
    public abstract String getItemLabel(int index);

    /** Takes the grid's new item count. */
    public void update(int count) {
        this.count = count;
    }
}
