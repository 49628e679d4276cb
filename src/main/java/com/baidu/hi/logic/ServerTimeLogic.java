/*
 * Estimates server time from a single request round trip and then advances it with the device's
 * monotonic clock. syncServerTime stores the estimate, and getServerTime adds the time elapsed
 * since syncEndTime. Both run under the same lock. While serverTime is still 0, getServerTime
 * falls back to the wall clock.
 */
package com.baidu.hi.logic;

import android.os.SystemClock;

import com.baidu.hi.utils.LogUtil;

public class ServerTimeLogic {

    private static volatile ServerTimeLogic instance;

    private final Object lock = new Object();
    private long syncStartTime;
    private long syncEndTime;
    private long serverTime = 0;

    private ServerTimeLogic() {

    }

    public static ServerTimeLogic getInstance() {
        if (instance == null) {
            synchronized (ServerTimeLogic.class) {
                if (instance == null) {
                    instance = new ServerTimeLogic();
                }
            }
        }
        return instance;
    }


    void syncServerTime(long start, long end, long serverT) {
        synchronized (lock) {
            syncStartTime = start;
            syncEndTime = end;
            // Adds half the round trip as the one-way delay. For example, start 1000, end 1200 and
            // serverT 5000 give 5100, and a later call when elapsedRealtime reads 1500 returns
            // 5400. end must therefore be on the SystemClock.elapsedRealtime scale.
            serverTime = serverT + ((syncEndTime - syncStartTime) / 2);
        }
        LogUtil.i("ServerTime", "server time start = " + start);
        LogUtil.i("ServerTime", "server time end = " + end);
        LogUtil.i("ServerTime", "server time serverT = " + serverT);
        LogUtil.i("ServerTime", "server time serverTime = " + serverTime);
    }

    public long getServerTime(){
        synchronized (lock) {
             if (serverTime == 0){
                 return System.currentTimeMillis();
             } else {
                 return serverTime + (SystemClock.elapsedRealtime() - syncEndTime);
             }
        }
    }



}
