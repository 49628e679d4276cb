/*
 * Mutable holder for one conference session: its id, cid, connection type, host member, scene, and
 * locked and ended flags. It has plain getters and setters and no validation.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ConferenceMember;

public class ConferenceSession {
    private long id;
    private long cid;
    private CallSession.ConfType connType;
    /**
     * locked and ended start false, so a new session reports neither locked nor ended until a
     * caller sets them.
     */
    private boolean locked = false;
    private boolean ended = false;
    /**
     * host is stored by reference and stays null if it is never set.
     */
    private ConferenceMember host;
    /**
     * scene has no default here and reads null until set.
     */
    private String scene;

    public ConferenceMember getHost() {
        return host;
    }

    public void setHost(ConferenceMember host) {
        this.host = host;
    }

    public CallSession.ConfType getConnType() {
        return connType;
    }

    public void setConnType(CallSession.ConfType connType) {
        this.connType = connType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCid() {
        return cid;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }
}
