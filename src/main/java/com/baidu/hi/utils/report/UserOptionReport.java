package com.baidu.hi.utils.report;

import com.baidu.hi.entity.LocalLog;

/** A setting the user switched: the option code (e.g. 4 auto-translate on, 5 off). */
public class UserOptionReport extends LocalLog {
    private final int option;

    public UserOptionReport(int option) {
        this.option = option;
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", "user_option");
        bodyObject.put("opt", option);
    }
}
