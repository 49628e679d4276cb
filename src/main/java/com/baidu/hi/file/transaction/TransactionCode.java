/*
 * Outcome of a transaction, each with an integer code. Non-negative codes cover success, pause,
 * cancel and file-state results, and negative codes are errors.
 */
package com.baidu.hi.file.transaction;

public enum TransactionCode {
    // 0.成功
    SUCCESS(0),
    // 1.秒传成功
    FAST_UPLOAD(1),
    // 2.文件已存在
    ALREADY_EXIST(2),
    // 3.暂停
    PAUSED(3),
    // 4.取消
    CANCELLED(4),
    // 5.重命名
    RENAMED(5),
    // 6.文件不存在
    NOT_EXISTED(6),
    //7.当前路径是文件不允许创建路径
    OBJECT_EXIST(7),
    //8.下载链接过期，需要重新获取
    SHARE_EXPIRATION(8),
    // -1.（细化）错误
    ERROR(-1),
    // -2.（细化）超时
    TIMEOUT(-2),
    // -3. 准备分块数据异常
    PREPARE_PARTS_ERROR(-3),
    // -4. 网络异常
    NETWORK_ERROR(-4),
    // -5.本地文件不存在或读取文件错误
    LOCAL_GET_FILE_ERROR(-5),
    // -6. no space error
    NO_SPACE(-6),
    // -7，文件大小问题
    FILE_SIZE(-7),
    // -8，压缩后文件创建失败
    COMPRESSED_FILE_NOT_EXSIT(-8),
    // -100.未知异常
    EXCEPTION_ERROR(-100),
    // -101.服务器异常
    SERVER_ERROR(-101),
    // -102.身份异常
    BDUSS_ERROR(-102);

    private final int code;

    private int getCode() {
        return code;
    }

    TransactionCode(int code) {
        this.code = code;
    }

    /**
     * Scans values() in order. An unmatched code, such as 9, becomes ERROR (-1) rather than null.
     */
    public static TransactionCode parse(int code) {
        for (TransactionCode transactionCode : TransactionCode.values()) {
            if (transactionCode.getCode() == code) {
                return transactionCode;
            }
        }
        return ERROR;
    }
}
