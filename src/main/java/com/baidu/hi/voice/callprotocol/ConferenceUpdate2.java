/*
 * Mutable holder for a conference update: the action string, the connection type, whether it
 * concerns the local user, the affected uid and cid, the managed entities and the member list. It
 * only stores what callers set, and nothing checks that the action matches the lists supplied.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.entities.ManageEntity;

import java.util.List;

public class ConferenceUpdate2 {
    private CallSession.ConfType connType;
    private String action;
    /**
     * The field is named isSelf but is exposed through isSelf() and setSelf(), following the bean
     * convention for boolean properties.
     */
    private boolean isSelf;
    /**
     * Both lists are stored by reference, so changes the caller makes afterwards show through the
     * getters.
     */
    private List<ManageEntity> manageEntities;
    private long uid;
    private long cid;
    private List<ConferenceMember> memberList;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<ManageEntity> getManageEntities() {
        return manageEntities;
    }

    public void setManageEntities(List<ManageEntity> manageEntities) {
        this.manageEntities = manageEntities;
    }

    public CallSession.ConfType getConnType() {
        return connType;
    }

    public void setConnType(CallSession.ConfType connType) {
        this.connType = connType;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public List<ConferenceMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ConferenceMember> memberList) {
        this.memberList = memberList;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }
}
