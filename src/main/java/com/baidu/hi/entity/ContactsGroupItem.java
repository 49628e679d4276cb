/*
 * Holds one contact group: its id, the team name, a separate display name, the number of contacts
 * and a mode value, each behind accessors.
 */
package com.baidu.hi.entity;

/**
 * 联系人对应Group
 */

public class ContactsGroupItem {

    //id
    private long groupId;

    //组名
    private String teamName;

    //在展示出来的组名
    private String displayName;

    //此组的联系人数量
    private int totalCount;

    //模式
    private int mode;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * mode is left out of this text. displayName can only be read here, since the class has no
     * getter for it.
     */
    @Override
    public String toString() {
        return "groupId="+groupId+",teamName="+teamName+",totalCount="+totalCount+",displayName="+displayName;
    }
}
