package com.baidu.hi.utils;

import android.content.Context;

import com.baidu.hi.logic.ServerTimeLogic;

import java.util.concurrent.atomic.AtomicLong;

/** Base message ids for locally made protocol messages: rising numbers seeded from server time. */
public final class MsgIdGenerator {
    private static final MsgIdGenerator INSTANCE = new MsgIdGenerator();
    private static final AtomicLong LAST = new AtomicLong();

    private MsgIdGenerator() {
    }

    public static MsgIdGenerator getInstance() {
        return INSTANCE;
    }

    /** Seeds the ids from the server clock (milliseconds), so they sort after the server's. */
    public void startWork(Context context) {
        LAST.set(ServerTimeLogic.getInstance().getServerTime());
    }

    public void stopWork() {
        LAST.set(0);
    }

    public static long nextBaseMsgId() {
        LAST.compareAndSet(0, ServerTimeLogic.getInstance().getServerTime());
        return LAST.incrementAndGet();
    }
}
