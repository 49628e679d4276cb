/*
 * Gives the transfer direction a stable integer code. parse returns UNKNOWN for any code other
 * than 1 or 2.
 */
package com.baidu.hi.file.bos;

/**
 * file load type described which is file transfer direction<br/>
 */

public enum FileLoadType {
    UNKNOWN(0), DOWNLOAD(1), UPLOAD(2);

    private final int code;

    public int getCode() {
        return this.code;
    }

    private FileLoadType(int code) {
        this.code = code;
    }

    public static FileLoadType parse(int code) {
        FileLoadType[] constants = values();
        int count = constants.length;
        for (int j = 0; j < count; ++j) {
            FileLoadType type = constants[j];
            if (type.code == code)
                return type;
        }
        return UNKNOWN;
    }
}
