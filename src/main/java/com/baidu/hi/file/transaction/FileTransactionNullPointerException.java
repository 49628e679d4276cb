package com.baidu.hi.file.transaction;

/**
 * Thrown by a transfer step whose inputs or server answer are missing; run() turns it into
 * EXCEPTION_ERROR for the listeners.
 */
public class FileTransactionNullPointerException extends NullPointerException {
    public FileTransactionNullPointerException(String message) {
        super(message);
    }
}
