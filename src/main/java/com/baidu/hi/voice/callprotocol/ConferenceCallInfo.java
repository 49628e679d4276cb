/*
 * Mutable bean describing a conference call's settings and state: connection type, ids, priority,
 * retry count, scene, keep-alive, duration, session id, encryption, title, description and
 * enabled/paused flags. Each field is read and written through a plain getter and setter with no
 * validation, so any value, including null or a negative number, is stored as given.
 */
package com.baidu.hi.voice.callprotocol;

import com.baidu.hi.voice.entities.CallSession;

public class ConferenceCallInfo {
    private CallSession.ConfType connType;
    private long id;
    private long cid;
    private int priority;
    /**
     * retryCount is only stored; this class never increments or checks it.
     */
    private int retryCount;
    /**
     * scene is null until set; nothing here substitutes "default" the way the response classes do.
     */
    private String scene;
    private boolean keepAlive;
    /**
     * duration is a plain long, and no unit is enforced here.
     */
    private long duration;
    private String sessionId;
    private boolean encrypted;
    private String title;
    private String description;
    /**
     * enabled and paused are set to false explicitly, which matches the Java default the other
     * boolean fields get.
     */
    private boolean enabled = false;
    private boolean paused = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public CallSession.ConfType getConnType() {
        return connType;
    }

    public void setConnType(CallSession.ConfType connType) {
        this.connType = connType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
