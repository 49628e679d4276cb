/*
 * Carries the content and the time of a receipt message found locally, both as strings; either
 * stays null until set.
 */
package com.baidu.hi.receipt;

/**
 * 本地查到回执消息的内容和时间 (事件总线上的事件).
 */
public class ReceiptMsgLocalDetailGettedEvent {
    private String content;
    private String time;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
