package com.baidu.hi.entity;

/**
 * A contact group (team) of the friend list, with its online and total member counts.
 */
public class Team {

    public long teamId;
    public String teamName;
    /** The pinyin of the name, for sorting. */
    public String displayName;
    /** 0 when the name starts with a letter, 1 otherwise. */
    public int sortFlag;
    public int onlineCount;
    public int totalCount;
}
