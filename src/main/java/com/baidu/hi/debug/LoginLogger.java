package com.baidu.hi.debug;

import com.baidu.hi.utils.LogUtil;

/**
 * Timeline of the steps after login (contacts, lists, offline messages). Lines gather in memory and
 * go to the log in one piece once the contact steps and the three message lists are all done.
 */
public final class LoginLogger {
    public enum LogTypeEnum {
        getTimestamp, getTeam, getFriend, queryOnlineStatus, queryUnknownList,
        getRecallList, getMsgDeletedList, getMsgReceiptList, getOffLineMessage
    }

    public static volatile boolean unknownDone;
    public static volatile boolean friendsDone;
    public static volatile boolean recallListDone;
    public static volatile boolean deletedListDone;
    public static volatile boolean receiptListDone;

    private static final StringBuilder LINES = new StringBuilder();
    private static final long START = System.currentTimeMillis();

    private LoginLogger() {
    }

    public static synchronized void log(LogTypeEnum type, String msg) {
        LINES.append('+').append(System.currentTimeMillis() - START).append("ms [").append(type).append("] ")
                .append(msg).append('\n');
    }

    /** Writes the gathered lines once every step is done; logId names the login run. */
    public static synchronized void flush(long logId) {
        if (unknownDone && friendsDone && recallListDone && deletedListDone && receiptListDone && LINES.length() > 0) {
            LogUtil.i("LoginLogger", "login " + logId + "\n" + LINES);
            LINES.setLength(0);
        }
    }
}
