/*
 * Mutable holder for paging state: a count, offset, size and index, each with a getter and setter,
 * plus a uid that can be set but has no getter here. Nothing keeps the fields consistent with each
 * other.
 */
package com.baidu.hi.paging;

public class PagingInfo {
    private long uid;
    private int count;
    private int pageOffset;
    private int pageSize;
    private int pageIndex;


    public void setUid(long uid) {
        this.uid = uid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
