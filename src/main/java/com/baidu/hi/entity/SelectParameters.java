package com.baidu.hi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * How a select screen is set up: what may be picked, from where, how many, and what is left out.
 */
public class SelectParameters {

    /** A chat that may not be picked. */
    public static class ExcludeEntity {
        public int chatType;
        public long targetId;
    }


    public int mode;
    public int selectSource;
    public int maxCount;
    public String startFrom;
    public long fromId;
    public String title;
    public int selectType;
    public int choiceType;
    public List<ExcludeEntity> excludeEntities = new ArrayList<>();
    public boolean includeGroups;
    public boolean includeContacts;
    public boolean filterInvalid;
    public String preselectedIds;
    public String names;
    public boolean filterEnabled;
    public String tabFlags;
    public String selectMode;
    public int maxTypeCount;
    public boolean showGroups;
    public boolean showDiscussions;
    public boolean filterActive;
    public String navTitle;
    public String vipIds;
    public String vipNames;
    public String searchTypes;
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

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    public boolean isIncludeContacts() {
        return includeContacts;
    }

    public boolean isIncludeGroups() {
        return includeGroups;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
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

    public String getNames() {
        return names;
    }

    public String getNavTitle() {
        return navTitle;
    }

    public String getPreselectedIds() {
        return preselectedIds;
    }

    public String getSearchTypes() {
        return searchTypes;
    }

    public String getSelectMode() {
        return selectMode;
    }

    public void setSelectSource(int selectSource) {
        this.selectSource = selectSource;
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

    public String getTabFlags() {
        return tabFlags;
    }

    public String getTitle() {
        return title;
    }

    public String getVipIds() {
        return vipIds;
    }

    public String getVipNames() {
        return vipNames;
    }
}
