/*
 * Carries one row of a contact selection list: identity, display text, a sort category, selection
 * and role flags. It is Parcelable, so rows can be passed between components. writeToParcel and
 * the Parcel constructor share one field order. friendId and teamId are each written behind a
 * one-byte marker, so a zero id costs one byte and reads back as 0. Booleans travel as single
 * bytes. namePinyin, fromGroup, signature, memberIdentity, department, sortCorpId and the two
 * group flags set at the end are not parceled and come back at their defaults. The isType helpers
 * let callers test ranges of sortType values.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 联系人列表所需条目数据
 */
public class ContactsSelectSort implements Parcelable {
    private boolean isSelected;
    private boolean isSelectable;
    private long friendId;
    private boolean fixed;
    private boolean readyForTodo;
    private boolean isGroupManager;
    private boolean isGroupOwner;
    private long teamId;
    private String displayName;
    private String baiduId;
    private String headMd5;

    private String groupName;

    private String nickname;

    private String remarkName;
    private String sortLetter;
    private String plat;

    /**
     * Category code tested by the isType helpers, which check 2 to 3, 5 to 7 and 6 to 7. It is
     * parceled as a plain int.
     */
    private int sortType;

    private long updateTime;
    /**
     * True for rows built with the no-argument constructor. Rows rebuilt from a parcel take the
     * value that was sent.
     */
    private boolean visible = true;
    private int rank;
    private String phoneNum;
    private String roomIdXp;
    private String namePinyin;
    private boolean fromGroup;
    private String signature;
    private String memberIdentity;
    private String department;
    private long sortCorpId;
    private boolean corpGroup;
    private boolean publicGroup;

    public ContactsSelectSort() {
    }

    ContactsSelectSort(Parcel in) {
        // A marker byte of 0 means the id was 0 and no long follows. Any other marker is followed
        // by the long. For example, friendId 0 takes one byte, while friendId 42 takes the byte 1
        // and then the long.
        if (in.readByte() == 0) {
            this.friendId = 0;
        } else {
            this.friendId = in.readLong();
        }

        if (in.readByte() == 0) {
            this.teamId = 0;
        } else {
            this.teamId = in.readLong();
        }
        this.displayName = in.readString();
        this.baiduId = in.readString();
        this.headMd5 = in.readString();
        this.nickname = in.readString();
        this.sortType = in.readInt();
        this.updateTime = in.readLong();
        this.remarkName = in.readString();
        // Each boolean is one byte, and any nonzero byte reads as true.
        this.isSelected = in.readByte() != 0;
        this.isSelectable = in.readByte() != 0;
        this.fixed = in.readByte() != 0;
        this.readyForTodo = in.readByte() != 0;
        this.groupName = in.readString();
        this.sortLetter = in.readString();
        this.isGroupManager = in.readByte() != 0;
        this.isGroupOwner = in.readByte() != 0;
        this.rank = in.readInt();
        // Restores visible from the parcel, replacing its true initializer.
        this.visible = in.readByte() != 0;
        this.phoneNum = in.readString();
        this.roomIdXp = in.readString();
        this.plat = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the constructor's order: the two marker-and-id pairs, four strings, sortType,
        // updateTime, remarkName, four flags, groupName and sortLetter, the two role flags, rank,
        // visible, then phoneNum, roomIdXp and plat. A new parceled field must be added at the
        // same position on both sides.
        if (this.friendId == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.friendId);
        }
        if (this.teamId == 0) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.teamId);
        }
        dest.writeString(this.displayName);
        dest.writeString(this.baiduId);
        dest.writeString(this.headMd5);
        dest.writeString(this.nickname);
        dest.writeInt(this.sortType);
        dest.writeLong(this.updateTime);
        dest.writeString(this.remarkName);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isSelectable ? 1 : 0));
        dest.writeByte((byte) (fixed ? 1 : 0));
        dest.writeByte((byte) (readyForTodo ? 1 : 0));
        dest.writeString(this.groupName);
        dest.writeString(this.sortLetter);
        dest.writeByte((byte) (isGroupManager ? 1 : 0));
        dest.writeByte((byte) (isGroupOwner ? 1 : 0));
        dest.writeInt(this.rank);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeString(phoneNum);
        dest.writeString(roomIdXp);
        dest.writeString(plat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setReadyForTodo(boolean readyForTodo) {
        this.readyForTodo = readyForTodo;
    }

    /**
     * Returns the primitive value, so a row never given an id reports 0.
     */
    public long getFriendId() {
        return friendId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Unboxes its argument, so null throws a NullPointerException. A value of 0 is the one the
     * parcel writes with the short marker alone.
     */
    public void setFriendId(Long friendId) {
        this.friendId = friendId;
    }

    /**
     * Unboxes like setFriendId, so null throws. A team id of 0 also takes the one-byte form in the
     * parcel.
     */
    public void setTeamId(Long id) {
        this.teamId = id;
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

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) { this.sortType = sortType; }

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

    public boolean isGroupOwner() {
        return isGroupOwner;
    }

    public void setGroupOwner(boolean groupOwner) {
        isGroupOwner = groupOwner;
    }

    public boolean isGroupManager() {
        return isGroupManager;
    }

    public void setGroupManager(boolean groupManager) {
        isGroupManager = groupManager;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getRoomIdXp() {
        return roomIdXp;
    }

    public void setRoomIdXp(String roomIdXp) {
        this.roomIdXp = roomIdXp;
    }

    public String getPlat() {
        return plat;
    }

    public void setPlat(String plat) {
        this.plat = plat;
    }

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

    /**
     * True only for sortType 2 or 3. Any other value, including the default 0, gives false.
     */
    public boolean isTypeTwoOrThree() {
        return sortType == 2 || sortType == 3;
    }

    /**
     * Covers 5, 6 and 7, so it is true whenever isTypeSixOrSeven is, and also for 5.
     */
    public boolean isTypeFiveToSeven() {
        return sortType == 5 || sortType == 6 || sortType == 7;
    }

    public boolean isTypeSixOrSeven() {
        return sortType == 6 || sortType == 7;
    }

    /**
     * The framework uses this to unparcel rows. newArray returns an array of nulls for the
     * framework to fill.
     */
    public static final Creator<ContactsSelectSort> CREATOR = new Creator<ContactsSelectSort>() {
        @Override
        public ContactsSelectSort createFromParcel(Parcel source) {
            return new ContactsSelectSort(source);
        }

        @Override
        public ContactsSelectSort[] newArray(int size) {
            return new ContactsSelectSort[size];
        }
    };

    public String getNamePinyin() {
        return namePinyin;
    }

    public boolean isFromGroup() {
        return fromGroup;
    }

    public String getSignature() {
        return signature;
    }

    public String getMemberIdentity() {
        return memberIdentity;
    }

    public void setMemberIdentity(String memberIdentity) {
        this.memberIdentity = memberIdentity;
    }

    public String getDepartment() {
        return department;
    }

    public long getSortCorpId() {
        return sortCorpId;
    }

    public void setSortCorpId(long sortCorpId) {
        this.sortCorpId = sortCorpId;
    }

    /** A group of a company (a corp group), as opposed to a plain one. */
    public void setCorpGroup(boolean corpGroup) {
        this.corpGroup = corpGroup;
    }

    /** A group open to anyone of the company. */
    public void setPublicGroup(boolean publicGroup) {
        this.publicGroup = publicGroup;
    }
}
