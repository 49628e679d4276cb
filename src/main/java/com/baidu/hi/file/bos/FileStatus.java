/*
 * Encodes a file's transfer state as an integer from 0 to 6. parse maps any other value to
 * UNKNOWN.
 */
package com.baidu.hi.file.bos;

public enum FileStatus {
    UNKNOWN(0),PROCESSING(1),PENDING(2),FINISHED(3),CANCELLED(4),FAILED(5),NOT_EXISTED(6);

    private final int code;

    public int getCode() {
        return this.code;
    }

    private FileStatus(int code) {
        this.code = code;
    }

    static public FileStatus parse(int code) {
        FileStatus[] constants = values();
        int count = constants.length;
        for (int j = 0; j < count; ++j) {
            FileStatus status = constants[j];
            if (status.code == code)
                return status;
        }
        return UNKNOWN;
    }
}
