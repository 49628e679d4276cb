/*
 * Holds a department's online and total member counts behind plain getters and setters; nothing
 * here keeps onlineCount at or below totalCount.
 */
package com.baidu.hi.entity;

public class DepartmentStatistics {

    public int onlineCount;
    public int totalCount;

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
