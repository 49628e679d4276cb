package com.baidu.hi.listener;

/** Told the verify code the user typed for an operation the server asked one for. */
public interface ChatListener {

    /** @param operaType the operation's VerifyCodeType value */
    void onVerification(String code, int operaType);
}
