/*
 * Lists transfer outcome codes, each with a text label: HTTP 200 and 206, plus local error codes
 * from 10008 upward. parse turns a numeric code back into a constant.
 */
package com.baidu.hi.file.bos;

public enum BosRespCode {
    /**
     * 上传成功
     */
    SUCCESS(200, "success"),

    /**
     * 续传
     */
    PART_SUCCESS(206, "Partial Content Success"),

    /**
     * 上传发送数据超时
     */
    SEND_TIMEOUT(10008, "send timeout"),

    /**
     * 上传一般错误
     */
    ERROR(10009, "error"),

    /**
     * 数据传输错误
     */
    GET_NETWORK_ERROR(10010, "unknown error"),

    /**
     * 未知错误
     */
    UNKNOWN_ERROR(10011, "unknown error");

    private final int code;

    /**
     * Package-private, unlike code, so classes in this package can read it directly as well as
     * through getName.
     */
    final String name;

    public int getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    private BosRespCode(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public static BosRespCode parse(int code) {
        BosRespCode[] constants = values();
        int count = constants.length;
        for (int j = 0; j < count; ++j) {
            BosRespCode errorCode = constants[j];
            if (errorCode.getCode() == code)
                return errorCode;
        }
        // Unlisted codes, such as 404 or 500, map to the generic ERROR rather than UNKNOWN_ERROR.
        return ERROR;
    }
}
