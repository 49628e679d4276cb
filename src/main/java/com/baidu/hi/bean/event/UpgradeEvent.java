package com.baidu.hi.bean.event;

/**
 * Where the app update stands; posted on the event bus while an update is checked and loaded.
 */
public class UpgradeEvent {

    public enum StatusEnum {
        Default, Update, Downloading, Fail, StopByUser, SignError
    }

    public final StatusEnum status;

    public UpgradeEvent(StatusEnum status) {
        this.status = status;
    }
}
