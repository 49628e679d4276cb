/*
 * Command kinds, each with a numeric code and a wire name, resolved by either parse overload
 * through a linear scan over values().
 */
package com.baidu.hi.eapp.entity;

/**
 * 命令下发类型
 *
 */
public enum IssueCommandType {

    UNKNOWN(0, "unknown"),
    UPLOAD_LOG(1, "upload_log"),
    SET_LOG_LEVEL(2, "set_log_level");

    private final int code;
    private final String name;

    private int getCode() {
        return code;
    }

    private String getName() {
        return name;
    }

    IssueCommandType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public static IssueCommandType parse(int code) {
        IssueCommandType[] values = IssueCommandType.values();
        for (IssueCommandType value : values) {
            if (value.getCode() == code) {
                return value;
            }
        }
        // Any code without a match, e.g. 5, falls back to UNKNOWN; 2 returns SET_LOG_LEVEL.
        return UNKNOWN;
    }

    public static IssueCommandType parse(String name) {
        IssueCommandType[] values = IssueCommandType.values();
        for (IssueCommandType value : values) {
            if (value.getName().equals(name)) {
                return value;
            }
        }
        // Matching is exact and case-sensitive; null or "Upload_Log" gives UNKNOWN.
        return UNKNOWN;
    }
}
