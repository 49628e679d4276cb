package com.baidu.hi.file.fileshare;

/**
 * Result codes of the file-share service ("code" in its JSON answers), plus the local outcomes
 * (timeout, network error) from 10008 up, as in BosRespCode.
 */
public enum FShareRespCode {
    OK(0),
    FAST_UPLOAD(1),
    FILE_EXIST(2),
    FILE_NOEXIST(3),
    DOUBLE_FILE_NOEXIST(4),
    EXCEED_QUOTA(5),
    BDUSS_EXPIRE(6),
    SHARE_EXPIRATION(7),
    SEND_TIMEOUT(10008),
    ERROR(10009),
    GET_NETWORK_ERROR(10010),
    UNKNOWN(10011);

    private final int code;

    FShareRespCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static FShareRespCode parse(int code) {
        for (FShareRespCode c : values()) {
            if (c.code == code) {
                return c;
            }
        }
        return UNKNOWN;
    }
}
