/*
 * Holds one group search hit (group id, display strings, member count kept as a string, type,
 * location, match level and extra text) and carries it across Android Parcel boundaries. Objects
 * are filled through the no-argument constructor and the setters. writeToParcel flattens the
 * fields, and CREATOR rebuilds an object through the package-private Parcel constructor. That
 * constructor must read the values in exactly the order they were written.
 */
package com.baidu.hi.search.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchGroupTopicResult implements Parcelable {

    private long gid;

    private String alias;

    private String name;

    private String picUrl;

    private String tag;

    private String desc;

    // 群成员个数
    private String memberNum;

    private int type;
    private String location;

    private int matchLevel;
    private String extra; // 附加信息


    public SearchGroupTopicResult() {
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDesc() {
        return desc;
    }

    public String getMemberNum() {
        return memberNum;
    }

    public void setMemberNum(String memberNum) {
        this.memberNum = memberNum;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getMatchLevel() {
        return matchLevel;
    }

    public void setMatchLevel(int matchLevel) {
        this.matchLevel = matchLevel;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the whole format: gid, alias, name, picUrl, tag, desc, memberNum,
        // type, location, matchLevel, extra. Adding, removing or reordering a field here must be
        // mirrored in the Parcel constructor, or every later read shifts onto the wrong value.
        dest.writeLong(this.gid);
        dest.writeString(this.alias);
        dest.writeString(this.name);
        dest.writeString(this.picUrl);
        dest.writeString(this.tag);
        dest.writeString(this.desc);
        dest.writeString(this.memberNum);
        dest.writeInt(this.type);
        dest.writeString(this.location);
        dest.writeInt(this.matchLevel);
        dest.writeString(this.extra);
    }

    /**
     * Reads back in the same order writeToParcel used. A Parcel carries no field names, so a
     * mismatch corrupts fields quietly rather than failing. writeString and readString round-trip
     * a null string as null.
     */
    SearchGroupTopicResult(Parcel in) {
        this.gid = in.readLong();
        this.alias = in.readString();
        this.name = in.readString();
        this.picUrl = in.readString();
        this.tag = in.readString();
        this.desc = in.readString();
        this.memberNum = in.readString();
        this.type = in.readInt();
        this.location = in.readString();
        this.matchLevel = in.readInt();
        this.extra = in.readString();
    }

    /**
     * The platform uses this to rebuild single instances and arrays when this type is read from a
     * Parcel or a Bundle.
     */
    public static final Creator<SearchGroupTopicResult> CREATOR = new Creator<SearchGroupTopicResult>() {
        @Override
        public SearchGroupTopicResult createFromParcel(Parcel source) {
            return new SearchGroupTopicResult(source);
        }

        @Override
        public SearchGroupTopicResult[] newArray(int size) {
            return new SearchGroupTopicResult[size];
        }
    };
}
