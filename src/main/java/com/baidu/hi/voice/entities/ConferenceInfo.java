/*
 * Carries the details of one conference as plain values: the ids, base message id, user id,
 * version, conference key, action code, conference type, auto-join and notify flags, the own
 * member and the member list. Setters store what they receive without validation or conversion,
 * and getters return the stored values.
 */
package com.baidu.hi.voice.entities;

import java.util.List;

/**
 * 通话相关信息的封装
 */
public class ConferenceInfo {
    private long id, cid, baseMsgId, uid;
    private String version, confKey;
    private int action;
    /**
     * Holds one of the CallSession.ConfType constants by reference, or null until set.
     */
    private CallSession.ConfType confType;
    private boolean autoJoin, sendNotify;
    private ConferenceMember ownMember;
    /**
     * Starts null, and setMembers stores the caller's list reference without copying it, so
     * changes through either reference are shared.
     */
    private List<ConferenceMember> members = null;

    public void setAction(final int action) {
        this.action = action;
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(final long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }
    public void setUid(final long uid) {
        this.uid = uid;
    }

    public CallSession.ConfType getConfType() {
        return confType;
    }
    public void setConfType(final CallSession.ConfType type) {
        this.confType = type;
    }

    public long getId() {
        return id;
    }

    //会话ID
    public void setId(final long id) {
        this.id = id;
    }


    public void setCid(final long cid) {
        this.cid = cid;
    }

    public void setSendNotify(final boolean send) {
        this.sendNotify = send;
    }

    public ConferenceMember getOwnMember() {
        return ownMember;
    }

    public void setOwnMember(final ConferenceMember member) {
        this.ownMember = member;
    }

    public List<ConferenceMember> getMembers() {
        return members;
    }

    public void setMembers(final List<ConferenceMember> members) {
        this.members = members;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public void setAutoJoin(final boolean autoJoin) {
        this.autoJoin = autoJoin;
    }

    public void setConfKey(final String key) {
        this.confKey = key;
    }
}
