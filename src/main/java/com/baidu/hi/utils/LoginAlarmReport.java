package com.baidu.hi.utils;

import com.baidu.hi.entity.LocalLog;

/** Something went wrong after login; the code says what (1: message sync timed out). */
public class LoginAlarmReport extends LocalLog {
    private final int code;

    public LoginAlarmReport(int code) {
        this.code = code;
    }

    @Override
    protected void prepareContent() {
        super.prepareContent();
        headObject.put("action", "login_alarm");
        bodyObject.put("code", code);
    }
}
