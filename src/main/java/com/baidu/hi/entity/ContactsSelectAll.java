/*
 * Holds one contact entry for a selection list and can be passed between components as a
 * Parcelable. Only eight of its fields go through a parcel. writeToParcel writes them and the
 * Parcel constructor reads them back in exactly the same order. Every other field, including the
 * selection flags and the group, team and ordering data, is left at its Java default on the
 * receiving side. The one exception is visible, whose initializer sets it to true. The rest of the
 * class is plain accessors.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactsSelectAll implements Parcelable {
    private long friendId;
    private String displayName;
    private String baiduId;
    private String headMd5;
    private String nickname;
    private String remarkName;

    private boolean isSelected;
    private boolean isSelectable;
    private long groupId;
    private int sortKey;
    private long updateTime;
    private long teamId;
    private String firstLetter;
    /**
     * Starts true. Because it is not parceled, a copy rebuilt from a parcel is also visible.
     */
    private boolean visible = true;
    private boolean fixed;
    private boolean readyForTodo;
    private String groupName;
    private String sortLetter;
    private int order;
    private int totalCount;

    private int rank;
    private String namePinyin;
    private boolean fromGroup;
    private String signature;
    private String memberIdentity;
    private String department;
    private long itemCorpId;

    /**
     * Must read in the same order writeToParcel writes. Changing one side without the other shifts
     * every later value into the wrong field.
     */
    ContactsSelectAll(Parcel in) {
        this.friendId = in.readLong();
        this.displayName = in.readString();
        this.baiduId = in.readString();
        this.headMd5 = in.readString();
        this.nickname = in.readString();
        this.sortKey = in.readInt();
        this.updateTime = in.readLong();
        this.remarkName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The sequence long, four strings, int, long, string is the layout the Parcel constructor
        // expects.
        dest.writeLong(this.friendId);
        dest.writeString(this.displayName);
        dest.writeString(this.baiduId);
        dest.writeString(this.headMd5);
        dest.writeString(this.nickname);
        dest.writeInt(this.sortKey);
        dest.writeLong(this.updateTime);
        dest.writeString(this.remarkName);
    }

    public ContactsSelectAll() {
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isReadyForTodo() {
        return readyForTodo;
    }

    /**
     * Boxes the primitive long, so the result is never null. A contact never given an id reports
     * 0.
     */
    public Long getFriendId() {
        return friendId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Unboxes its argument into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setFriendId(Long friendId) {
        this.friendId = friendId;
    }

    public Long getTeamId() {
        return teamId;
    }

    public String getHeadMd5() {
        return headMd5;
    }

    public void setHeadMd5(String headMd5) {
        this.headMd5 = headMd5;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }

    public boolean isSelectable() {
        return isSelectable;
    }

    public void setSelectable(boolean selectable) {
        isSelectable = selectable;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) { this.sortKey = sortKey; }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * The framework uses this to rebuild instances from a parcel. newArray only allocates, leaving
     * every slot null.
     */
    public static final Creator<ContactsSelectAll> CREATOR = new Creator<ContactsSelectAll>() {
        @Override
        public ContactsSelectAll createFromParcel(Parcel source) {
            return new ContactsSelectAll(source);
        }

        @Override
        public ContactsSelectAll[] newArray(int size) {
            return new ContactsSelectAll[size];
        }
    };

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("friendId=");
        result.append(friendId);
        result.append(",");
        result.append("teamId=");
        result.append(teamId);
        result.append(",");
        result.append("displayName=");
        result.append(displayName);
        result.append(",");
        result.append("baiduId=");
        result.append(baiduId);
        result.append(",");
        result.append("headMd5=");
        result.append(headMd5);
        result.append(",");
        result.append("isSelected=");
        result.append(isSelected);
        result.append(",");
        result.append("isSelectable=");
        result.append(isSelectable);
        result.append(",");
        result.append("isreadyForTOdo=");
        result.append(readyForTodo);
        return result.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no special content flags are reported.
        return 0;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setNamePinyin(String namePinyin) {
        this.namePinyin = namePinyin;
    }

    public void setFromGroup(boolean fromGroup) {
        this.fromGroup = fromGroup;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setMemberIdentity(String memberIdentity) {
        this.memberIdentity = memberIdentity;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setItemCorpId(long itemCorpId) {
        this.itemCorpId = itemCorpId;
    }
}
