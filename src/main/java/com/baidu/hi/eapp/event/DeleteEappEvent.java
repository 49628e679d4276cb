package com.baidu.hi.eapp.event;

/** An app is taken off the app centre grid (or, as a common-apps operation, off the common row). */
public class DeleteEappEvent {

    private long agentId;
    private boolean common;
    private boolean setCommonOperation;

    public long getAgentId() {
        return agentId;
    }

    public void setAgentId(long agentId) {
        this.agentId = agentId;
    }

    public boolean isCommon() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }

    public boolean isSetCommonOperation() {
        return setCommonOperation;
    }

    public void setSetCommonOperation(boolean setCommonOperation) {
        this.setCommonOperation = setCommonOperation;
    }
}
