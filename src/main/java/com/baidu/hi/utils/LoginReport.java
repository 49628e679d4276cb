package com.baidu.hi.utils;

/**
 * The report of this run's login to the statistics service; isReported says whether it has gone
 * out yet in this process.
 */
public class LoginReport {

    private static final LoginReport instance = new LoginReport();

    private volatile boolean reported;

    public static LoginReport getInstance() {
        return instance;
    }

    public boolean isReported() {
        return reported;
    }
}
