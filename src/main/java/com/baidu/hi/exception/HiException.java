package com.baidu.hi.exception;

/** An app error with a short name for logs next to its message. */
public class HiException extends RuntimeException {
    private final String errName;

    public HiException(String errName, String message) {
        super(message);
        this.errName = errName;
    }

    public String getErrName() {
        return errName;
    }
}
