/*
 * Plain mutable holder for one conference action: an action string, a connection type, started and
 * finished flags, a session type and the list of managed entities it concerns. It has no logic of
 * its own. Setters store values as given, including the list reference, and unset fields keep Java
 * defaults (null, false, 0).
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.entities.ManageEntity;

import java.util.List;

public class ConferenceAction {
    private String action;
    private CallSession.ConfType connType;
    private boolean started;
    private boolean finished;
    private int sessionType;
    private List<ManageEntity> manageEntities;

    public void setConnType(CallSession.ConfType connType) {
        this.connType = connType;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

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
}
