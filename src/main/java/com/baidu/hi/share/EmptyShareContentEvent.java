package com.baidu.hi.share;

/**
 * Posted when a share has nothing that may be sent; carries the message to show.
 */
public class EmptyShareContentEvent {

    private final String errorMsg;

    public EmptyShareContentEvent(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
