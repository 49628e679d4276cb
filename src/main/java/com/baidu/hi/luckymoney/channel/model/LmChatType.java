package com.baidu.hi.luckymoney.channel.model;

/** The kind of chat a lucky money is sent in, as the lucky-money service names it. */
public enum LmChatType {
    SINGLE(1, "single"),
    GROUP(2, "group"),
    TOPIC(6, "topic"),
    UNKNOWN(0, "unknown");

    private final int chatType;
    private final String name;

    LmChatType(int chatType, String name) {
        this.chatType = chatType;
        this.name = name;
    }

    /** The service's name of the kind. */
    public String getName() {
        return name;
    }

    public int getChatType() {
        return chatType;
    }

    /** The kind of the app's chat type (1 single, 2 group, 6 topic). */
    public static LmChatType parse(int chatType) {
        for (LmChatType type : values()) {
            if (type.chatType == chatType) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
