/*
 * Mutable holder for a received status update: sender, cid, status, codec type, network status,
 * loss rate, ability and a flag. Fields are set through setters, two of which are package-private.
 * isStatusFinished turns the raw status into a single yes/no answer.
 */
package com.baidu.hi.voice.callprotocol;

public class StatusNotify {

    private long cid;
    private boolean flag;
    private long from;
    private int status;
    private int codecType;
    private int netStatus;
    private int lostRate;
    private int ability;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public long getFrom() {
        return from;
    }

    public void setFrom(long from) {
        this.from = from;
    }

    public void setCid(long cid) {
        this.cid = cid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    void setCodecType(int val) {
        codecType = val;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(int netStatus) {
        this.netStatus = netStatus;
    }

    void setLostRate(int lostRate) {
        this.lostRate = lostRate;
    }

    public int getAbility() {
        return ability;
    }

    public void setAbility(int ability) {
        this.ability = ability;
    }

    @Override
    public String toString() {
        // Includes every field except the flag.
        return "StatusNotify: from-> " + from
                + ", cid-> "
                + cid + ", status-> "
                + status + ", codecType-> "
                + codecType + ", netStatus-> "
                + netStatus + ", lostRate-> "
                + lostRate + ", ability-> "
                + ability;
    }

    /**
     * True only when the status is 7; any other value, including the default 0, reads as not
     * finished.
     */
    public boolean isStatusFinished(){
        return status == 7;
    }

}
