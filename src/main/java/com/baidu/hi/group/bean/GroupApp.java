/*
 * A plain holder with a get and set pair for each field and no logic; nothing is checked or
 * derived. Fields left unset stay 0 or null, so a fresh object reads as not enabled (status 0),
 * not listed (default_entry 0) and with no unread messages. Two read states are kept side by side,
 * lastRead with unreadCount and groupContactLastRead with groupContactUnreadCount. The class links
 * neither pair to the other, so callers update each pair themselves.
 */
package com.baidu.hi.group.bean;

/**
 * An enterprise app opened inside a group (agent_id within gid): what it is (name, logo, the
 * domain its pages may come from, the frame page for group members, status 1 when enabled) and
 * the read state of its messages in the group.
 */
public class GroupApp {

    /**
     * Together with gid, this identifies the app's entry; no setter enforces or checks it.
     */
    private int agent_id;
    private long gid;
    private String name;
    private String logo;
    private String domain;
    private String group_frame_url;
    private int status;
    private int default_entry;
    /**
     * Stored as given; the class does not compare lastUpdate with lastRead or compute unreadCount
     * from them.
     */
    private long lastUpdate;
    private long lastRead;
    private int unreadCount;
    /**
     * A second read state kept apart from lastRead and unreadCount; changing one pair never
     * touches the other.
     */
    private long groupContactLastRead;
    private int groupContactUnreadCount;

    public int getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(int agent_id) {
        this.agent_id = agent_id;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getGroup_frame_url() {
        return group_frame_url;
    }

    public void setGroup_frame_url(String group_frame_url) {
        this.group_frame_url = group_frame_url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** 1 when the app is listed among the group's apps. */
    public int getDefault_entry() {
        return default_entry;
    }

    public void setDefault_entry(int default_entry) {
        this.default_entry = default_entry;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastRead() {
        return lastRead;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getGroupContactLastRead() {
        return groupContactLastRead;
    }

    public void setGroupContactLastRead(long groupContactLastRead) {
        this.groupContactLastRead = groupContactLastRead;
    }

    public int getGroupContactUnreadCount() {
        return groupContactUnreadCount;
    }

    public void setGroupContactUnreadCount(int groupContactUnreadCount) {
        this.groupContactUnreadCount = groupContactUnreadCount;
    }
}
