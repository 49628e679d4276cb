/*
 * Holds the time data of a local message, filled through setters, and derives from it a local
 * index, a day bucket and an order key.
 */
package com.baidu.hi.message;

/**
 * 本地消息的时间信息: 消息 id (时间的低 32 位)、进程内序号和时间.
 */
public class MessageTimeInfo {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private long msgId;
    private int seq;
    private long time;

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getMessageId() {
        return msgId;
    }

    /** 本地索引: 时间左移 20 位再加序号, 同一毫秒内的消息也不相同. */
    public long getBaseMessageId() {
        // Example: time 1000 and seq 5 give 1000 << 20 = 1048576000, then | 5 = 1048576005; a seq
        // above 0xFFFFF keeps only its low 20 bits.
        return (time << 20) | (seq & 0xFFFFF);
    }

    /** 所在的天. */
    public long getTimeGroup() {
        // Integer division: time 90000000 gives 1, since DAY is 86400000.
        return time / DAY;
    }

    /** 同一天内的先后. */
    public int getTimeIndex() {
        return seq;
    }
}
