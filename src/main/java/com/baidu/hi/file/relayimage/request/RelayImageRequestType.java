/*
 * Kinds of relay image request, each with an integer code; parse maps an integer back to its
 * constant.
 */
package com.baidu.hi.file.relayimage.request;

public enum RelayImageRequestType {

    UNKNOWN(0),
    UPLOAD(1),
    DOWNLOAD(2);

    private final int code;

    private int getCode() {
        return code;
    }

    RelayImageRequestType(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order. An unmatched code, such as 5, yields UNKNOWN rather than null.
     */
    public static RelayImageRequestType parse(int code) {
        for (RelayImageRequestType transactionCode : RelayImageRequestType.values()) {
            if (transactionCode.getCode() == code) {
                return transactionCode;
            }
        }
        return UNKNOWN;
    }
}
