package com.baidu.hi.message;

import java.util.HashSet;
import java.util.Set;

/**
 * 本端刚发出的消息: 服务器把同一条消息再推回来时 (多端同步), 不再入库, 只更新.
 */
public final class MessageFilter {
    private static final MessageFilter INSTANCE = new MessageFilter();
    private final Set<String> sending = new HashSet<>();

    private MessageFilter() {
    }

    public static MessageFilter getInstance() {
        return INSTANCE;
    }

    /** 记下正在发送的消息 key. */
    public synchronized void add(String msgKey) {
        sending.add(msgKey);
    }

    /**
     * @param summary 收到消息的 key
     * @param msgType 会话类型
     * @param chatId  会话 id
     * @return false: 本端发出的消息, 只更新不入库
     */
    public synchronized boolean accept(String summary, int msgType, long chatId) {
        return !sending.remove(summary);
    }
}
