/*
 * A group member record that carries its own sort key for member lists and is Parcelable, both on
 * its own and inside Group's Parcel. assignSortLetters has to run before sorting: it derives each
 * member's sortLetter from getShowName. compareMembers, also reachable through MemberComparator,
 * then orders members by that letter with "@" first and "#" last. displayName and friends are not
 * parceled, so after a Parcel round trip getShowName can use only remark.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.baidu.hi.utils.CharacterParser;
import com.baidu.hi.utils.StringUtils2;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GroupMember implements Parcelable {

    public long id;

    public long groupId;

    public long orderTag;

    public String pinyin;

    public String remark;

    public String displayName;

    /**
     * getShowName falls back to this contact's getDisplayName as its last name source.
     */
    public Contact2 friends;

    public int sortType;

    /**
     * 成员属性掩码：
     * 0第一位：是否直接显示在对话框成员列表中：0默认不显示，1显示
     * 1第二位：是否显示群主或管理员图标：0不显示，1显示
     * 2第三位：是否显示管理员图标：0不显示，1显示
     * 3第四位：是否显示群成员：0不显示，1显示
     */
    public int sortFlag = 0;

    public long order;

    public String sortLetter;

    public int flagE;

    /**
     * 此用户是否为顾问： 0：不是 1：是
     */
    public int flagG = 0;

    public long extraOrder;

    /**
     * One parser shared by all instances; assignSortLetters uses it to turn a show name into
     * pinyin.
     */
    private final static CharacterParser characterParser = CharacterParser.getInstance();

    public GroupMember() {
    }

    /**
     * Reads in the same order writeToParcel writes; displayName and friends stay null.
     */
    protected GroupMember(Parcel in) {
        id = in.readLong();
        groupId = in.readLong();
        orderTag = in.readLong();
        pinyin = in.readString();
        remark = in.readString();
        sortFlag = in.readInt();
        order = in.readLong();
        sortType = in.readInt();
        sortLetter = in.readString();
        flagE = in.readInt();
        extraOrder = in.readLong();
        flagG = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(groupId);
        dest.writeLong(orderTag);
        dest.writeString(pinyin);
        dest.writeString(remark);
        dest.writeInt(sortFlag);
        dest.writeLong(order);
        dest.writeInt(sortType);
        dest.writeString(sortLetter);
        dest.writeInt(flagE);
        dest.writeLong(extraOrder);
        dest.writeInt(flagG);
    }

    public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(int size) {
            return new GroupMember[size];
        }
    };


    /**
     * Prefers a non-empty remark, then a non-blank displayName, then the linked contact's display
     * name. Returns null when the contact is absent, and assignSortLetters maps that to "#".
     */
    public String getShowName() {
        if (StringUtils2.isNotEmpty(remark)) {
            return remark;
        }

        if (StringUtils2.isNotBlank(displayName)) {
            return displayName;
        }

        return friends != null ? friends.getDisplayName() : null;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * 根据传递进来的内容转换成拼音首字母
     *
     * @param members 成员数据
     */
    public static void assignSortLetters(@NonNull List<GroupMember> members) {
        int size = members.size();
        for (int index = 0; index < size; index++) {
            GroupMember member = members.get(index);
            String showName = member.getShowName();
            // Every member ends with exactly one letter, either A to Z or "#". An empty name,
            // empty pinyin, or a first character that uppercases to something outside A to Z all
            // give "#". Example: pinyin "zhang" gives "Z", while "3d" gives "#".
            if (StringUtils2.isNotEmpty(showName)) {
                String pinyin = characterParser.toPinyin(showName);
                if (TextUtils.isEmpty(pinyin)) {
                    member.sortLetter = "#";
                } else {
                    // Uppercases with the device's default locale before the [A-Z] check, so the
                    // resulting letter depends on that locale.
                    String sortString = pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
                    if (sortString.matches("[A-Z]")) {
                        member.sortLetter = sortString;
                    } else {
                        member.sortLetter = "#";
                    }
                }
            } else {
                member.sortLetter = "#";
            }
        }
    }

    /**
     * A raw Comparator that casts both arguments to GroupMember, so sorting a list with any other
     * element type throws ClassCastException.
     */
    public static class MemberComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareMembers((GroupMember) lhs, (GroupMember) rhs);
        }

        public int compareMembers(GroupMember group1, GroupMember group2) {
            return GroupMember.compareMembers(group1, group2);
        }

    }

    /**
     * Sort order, checked in sequence: null members first, then members with a null letter, then
     * "@" ahead of all other letters and "#" behind them, and the rest by String.compareTo on the
     * letter. Two "@" members are ordered by sortType descending, so sortType 3 comes before 1.
     * Two "#" members compare equal.
     */
    public static int compareMembers(GroupMember group1, GroupMember group2) {
        int result = -1;
        if (group1 == null && group2 != null) {
            result = -1;
        } else if (group1 != null && group2 == null) {
            result = 1;
        } else if (group1 == null && group2 == null) {
            result = 0;
        } else if (group1.getSortLetter() == null && group2.getSortLetter() != null) {
            result = -1;
        } else if (group1.getSortLetter() != null && group2.getSortLetter() == null) {
            result = 1;
        } else if (group1.getSortLetter() == null && group2.getSortLetter() == null) {
            result = 0;
        } else if (group1.getSortLetter().equals("@") && !group2.getSortLetter().equals("@")) {
            result = -1;
        } else if (group1.getSortLetter().equals("#") && !group2.getSortLetter().equals("#")) {
            result = 1;
        } else if (!group1.getSortLetter().equals("@") && group2.getSortLetter().equals("@")) {
            result = 1;
        } else if (!group1.getSortLetter().equals("#") && group2.getSortLetter().equals("#")) {
            result = -1;
        } else if (group1.getSortLetter().equals("@") && group2.getSortLetter().equals("@")) {
            if (group1.getSortType() < group2.getSortType()) {
                result = 1;
            } else if (group1.getSortType() > group2.getSortType()) {
                result = -1;
            } else {
                result = 0;
            }
        } else {
            result = group1.getSortLetter().compareTo(group2.getSortLetter());
        }
        return result;
    }
}
