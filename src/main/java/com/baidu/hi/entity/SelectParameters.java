/*
 * Fields are public, most with plain getters or setters; setSelectSource writes the same
 * selectType field as setSelectType, and setFromChat sets fromChatType and fromId together. As a
 * Parcelable it crosses Android component boundaries: writeToParcel writes eight ints, a long,
 * eight booleans as ints, three strings and five collections as Serializable objects, and the
 * Parcel constructor, reached through CREATOR, reads them back in that same order. A change to one
 * side must be made at the same position in the other, or every later field is read from the wrong
 * slot.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How a select screen is set up: what may be picked, from where, how many, and what is left out.
 */
public class SelectParameters implements Parcelable {

    /** A chat that may not be picked. */
    public static class ExcludeEntity implements java.io.Serializable {
        /**
         * chatType and targetId together name one excluded chat; ExcludeEntity must stay
         * Serializable because excludeEntities is parceled with writeSerializable.
         */
        public int chatType;
        public long targetId;
    }


    public int mode;
    public String startFrom;
    public long fromId;
    public int fromChatType;
    public String title;
    public int selectType;
    public int choiceType;
    /**
     * Starts as an empty list; after unparceling it is whatever readSerializable returned, which
     * is null if null was written.
     */
    public List<ExcludeEntity> excludeEntities = new ArrayList<>();
    public boolean includeGroups;
    public boolean includeContacts;
    public boolean filterInvalid;
    public List<Long> preselectedIds = new ArrayList<>();
    public Map<Long, String> names = new HashMap<>();
    public boolean filterEnabled;
    public int tabFlags;
    public int selectMode;
    public int maxTypeCount;
    public boolean showGroups;
    public boolean showDiscussions;
    public boolean filterActive;
    public String navTitle;
    public List<Long> vipIds = new ArrayList<>();
    public Map<Long, String> vipNames = new HashMap<>();
    public int searchTypes;
    public boolean allFriends;

    public boolean isAllFriends() {
        return allFriends;
    }

    public int getChoiceType() {
        return choiceType;
    }

    public List<ExcludeEntity> getExcludeEntities() {
        return excludeEntities;
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public boolean isFilterInvalid() {
        return filterInvalid;
    }

    public long getFromId() {
        return fromId;
    }

    /**
     * Changes fromId alone and leaves fromChatType as it was; setFromChat updates both.
     */
    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public boolean isIncludeContacts() {
        return includeContacts;
    }

    public boolean isIncludeGroups() {
        return includeGroups;
    }

    /** The pickers submit with their button at choice type 1, the one the share callers set. */
    public void setChoiceType(int choiceType) {
        this.choiceType = choiceType;
    }

    public void setMaxTypeCount(int maxTypeCount) {
        this.maxTypeCount = maxTypeCount;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Map<Long, String> getNames() {
        return names;
    }

    public String getNavTitle() {
        return navTitle;
    }

    public List<Long> getPreselectedIds() {
        return preselectedIds;
    }

    public int getSearchTypes() {
        return searchTypes;
    }

    public int getSelectMode() {
        return selectMode;
    }

    /** The kinds of target listed (a mask, 0x40 the apps), the select type the lists read. */
    public void setSelectSource(int selectSource) {
        this.selectType = selectSource;
    }

    public int getSelectType() {
        return selectType;
    }

    public void setSelectType(int selectType) {
        this.selectType = selectType;
    }

    public boolean isShowDiscussions() {
        return showDiscussions;
    }

    public boolean isShowGroups() {
        return showGroups;
    }

    public String getStartFrom() {
        return startFrom;
    }

    public void setStartFrom(String startFrom) {
        this.startFrom = startFrom;
    }

    public int getTabFlags() {
        return tabFlags;
    }

    public String getTitle() {
        return title;
    }

    public List<Long> getVipIds() {
        return vipIds;
    }

    public Map<Long, String> getVipNames() {
        return vipNames;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The chat the select screen was opened from. */
    public void setFromChat(int chatType, long fromId) {
        // Apart from the Parcel constructor, this is the only method here that sets fromChatType,
        // which has no getter.
        this.fromChatType = chatType;
        this.fromId = fromId;
    }

    /**
     * Leaves ints at 0, booleans false, strings null and the five collections as empty ArrayList
     * or HashMap instances.
     */
    public SelectParameters() {
    }

    /**
     * The casts from readSerializable are not checked against the element types, so a wrong
     * element type shows up only when an element is used.
     */
    @SuppressWarnings("unchecked")
    protected SelectParameters(Parcel in) {
        mode = in.readInt();
        fromChatType = in.readInt();
        selectType = in.readInt();
        choiceType = in.readInt();
        tabFlags = in.readInt();
        selectMode = in.readInt();
        maxTypeCount = in.readInt();
        searchTypes = in.readInt();
        fromId = in.readLong();
        // Booleans travel as ints: written as 1 or 0 and read back true only for 1.
        includeGroups = in.readInt() == 1;
        includeContacts = in.readInt() == 1;
        filterInvalid = in.readInt() == 1;
        filterEnabled = in.readInt() == 1;
        showGroups = in.readInt() == 1;
        showDiscussions = in.readInt() == 1;
        filterActive = in.readInt() == 1;
        allFriends = in.readInt() == 1;
        // Strings may be null; readString gives back null for a null written by writeString.
        startFrom = in.readString();
        title = in.readString();
        navTitle = in.readString();
        // Each collection is deserialized as a new object, so the unparceled instance shares no
        // collections with the one written.
        preselectedIds = (List<Long>) in.readSerializable();
        names = (Map<Long, String>) in.readSerializable();
        vipIds = (List<Long>) in.readSerializable();
        vipNames = (Map<Long, String>) in.readSerializable();
        excludeEntities = (List<ExcludeEntity>) in.readSerializable();
    }

    /**
     * Android locates this static field by name to rebuild instances; createFromParcel hands the
     * parcel to the protected constructor.
     */
    public static final Creator<SelectParameters> CREATOR = new Creator<SelectParameters>() {
        @Override
        public SelectParameters createFromParcel(Parcel in) {
            return new SelectParameters(in);
        }

        @Override
        public SelectParameters[] newArray(int size) {
            return new SelectParameters[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode);
        dest.writeInt(fromChatType);
        dest.writeInt(selectType);
        dest.writeInt(choiceType);
        dest.writeInt(tabFlags);
        dest.writeInt(selectMode);
        dest.writeInt(maxTypeCount);
        dest.writeInt(searchTypes);
        dest.writeLong(fromId);
        dest.writeInt(includeGroups ? 1 : 0);
        dest.writeInt(includeContacts ? 1 : 0);
        dest.writeInt(filterInvalid ? 1 : 0);
        dest.writeInt(filterEnabled ? 1 : 0);
        dest.writeInt(showGroups ? 1 : 0);
        dest.writeInt(showDiscussions ? 1 : 0);
        dest.writeInt(filterActive ? 1 : 0);
        dest.writeInt(allFriends ? 1 : 0);
        dest.writeString(startFrom);
        dest.writeString(title);
        dest.writeString(navTitle);
        // The cast needs the runtime collection to be Serializable; assigning a non-Serializable
        // list or map to a public field makes this throw ClassCastException.
        dest.writeSerializable((java.io.Serializable) preselectedIds);
        dest.writeSerializable((java.io.Serializable) names);
        dest.writeSerializable((java.io.Serializable) vipIds);
        dest.writeSerializable((java.io.Serializable) vipNames);
        dest.writeSerializable((java.io.Serializable) excludeEntities);
    }
}
