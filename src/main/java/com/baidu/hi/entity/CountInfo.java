/*
 * Pairs a total count with an index, both plain int fields behind getters and setters.
 */
package com.baidu.hi.entity;

public class CountInfo{
    //总数
    private int totalCount;

    //index 下标
    private int index;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
