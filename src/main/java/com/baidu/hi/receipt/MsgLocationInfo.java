/*
 * Holds the ids and times of a message a chat screen should locate, plus a base message id and
 * time and a second id, and moves them between Android components as a Parcelable. The Parcel
 * constructor reads the five longs in exactly the order writeToParcel writes them, and CREATOR is
 * what the platform uses to rebuild an instance from a Parcel.
 */
package com.baidu.hi.receipt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 聊天界面要定位到的消息 (会话列表里最后一条消息的 id 与时间).
 */
public class MsgLocationInfo implements Parcelable {
    private long msgId;
    private long msgTime;
    private long baseMsgId;
    private long baseMsgTime;
    private long sMsgId2;

    /**
     * Leaves every field at 0 until the setters fill it.
     */
    public MsgLocationInfo() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; since all five are untagged
     * longs, reordering either side would silently swap values instead of failing.
     */
    protected MsgLocationInfo(Parcel in) {
        msgId = in.readLong();
        msgTime = in.readLong();
        baseMsgId = in.readLong();
        baseMsgTime = in.readLong();
        sMsgId2 = in.readLong();
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public void setBaseMsgId(long baseMsgId) {
        this.baseMsgId = baseMsgId;
    }

    public long getBaseMsgTime() {
        return baseMsgTime;
    }

    public void setBaseMsgTime(long baseMsgTime) {
        this.baseMsgTime = baseMsgTime;
    }

    public long getSMsgId2() {
        return sMsgId2;
    }

    public void setSMsgId2(long sMsgId2) {
        this.sMsgId2 = sMsgId2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout the Parcel constructor expects, so a new field has to be
        // appended in both places.
        dest.writeLong(msgId);
        dest.writeLong(msgTime);
        dest.writeLong(baseMsgId);
        dest.writeLong(baseMsgTime);
        dest.writeLong(sMsgId2);
    }

    @Override
    public int describeContents() {
        // Zero because the object holds only primitive longs and no file descriptors.
        return 0;
    }

    public static final Creator<MsgLocationInfo> CREATOR = new Creator<MsgLocationInfo>() {
        @Override
        public MsgLocationInfo createFromParcel(Parcel in) {
            return new MsgLocationInfo(in);
        }

        @Override
        public MsgLocationInfo[] newArray(int size) {
            return new MsgLocationInfo[size];
        }
    };
}
