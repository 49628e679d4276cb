package com.baidu.hi.beep.event;

/** The beep plugin closes its dialog of this url. */
public class BeepCloseDialogEvent {

    private final String url;

    public BeepCloseDialogEvent(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
