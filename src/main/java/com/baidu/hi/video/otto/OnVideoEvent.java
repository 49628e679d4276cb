package com.baidu.hi.video.otto;

/**
 * A video message's transfer changed. eventCode 0 state changed (videoPath and videoSize set when
 * a download finished), 1 progress (extra is the percent), 2 expired (extra is the reason), 3 the
 * message was withdrawn.
 */
public class OnVideoEvent {
    public final long chatId;
    public final long msgId;
    public final int msgType;
    public final int eventCode;
    public final Object extra;
    public float progress;
    public String videoPath;
    public long videoSize;

    public OnVideoEvent(long chatId, long msgId, int msgType, int eventCode, Object extra) {
        this.chatId = chatId;
        this.msgId = msgId;
        this.msgType = msgType;
        this.eventCode = eventCode;
        this.extra = extra;
        if (extra instanceof Number) {
            progress = ((Number) extra).floatValue();
        }
    }
}
