/*
 * Describes one person in a receipt detail list: display name, imid, id, avatar and the time they
 * read the receipt. The natural order puts a higher receiptTime first and breaks ties by display
 * name.
 */
package com.baidu.hi.receipt;

/**
 * 回执详情里的一个人: 名字、imid、头像和读回执的时间.
 */
public class ReceiptDetailPersonData implements Comparable<ReceiptDetailPersonData> {
    private String displayName;
    private long imid;
    private String baiduId;
    private String avatar;
    private long receiptTime;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getImid() {
        return imid;
    }

    public void setImid(long imid) {
        this.imid = imid;
    }

    public String getBaiduId() {
        return baiduId;
    }

    public void setBaiduId(String baiduId) {
        this.baiduId = baiduId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getReceiptTime() {
        return receiptTime;
    }

    public void setReceiptTime(long receiptTime) {
        this.receiptTime = receiptTime;
    }

    /** The latest reader first; those who have not read (time 0) last, by name. */
    @Override
    public int compareTo(ReceiptDetailPersonData other) {
        // The times are compared with > rather than subtracted, so large long values cannot
        // overflow into the wrong sign. Example: times 200 and 100 give -1, so the 200 reader
        // sorts first; two times of 0 fall through to the name check.
        if (receiptTime != other.receiptTime) {
            return receiptTime > other.receiptTime ? -1 : 1;
        }
        // A null name counts as the empty string, so it sorts before any non-empty name and the
        // comparison never throws.
        String a = displayName == null ? "" : displayName;
        return a.compareTo(other.displayName == null ? "" : other.displayName);
    }
}
