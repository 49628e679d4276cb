package com.baidu.hi.utils;

/** The one client-state report after start: when the client started, and 1 pending / 2 sent. */
public final class ClientStatus {
    public static volatile long startTime;
    public static volatile int reportState;

    private ClientStatus() {
    }
}
