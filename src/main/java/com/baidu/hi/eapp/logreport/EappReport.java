package com.baidu.hi.eapp.logreport;

import com.baidu.hi.entity.LocalLog;

/** A use of the app centre (which entry or button, by its event number), sent through ReportManager. */
public class EappReport extends LocalLog {

    private final int event;

    public EappReport(int event) {
        this.event = event;
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", "eapp");
        bodyObject.put("event", event);
    }
}
