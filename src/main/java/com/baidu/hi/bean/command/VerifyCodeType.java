package com.baidu.hi.bean.command;

/**
 * What a verify code is asked for; the server may want one before these operations.
 */
public enum VerifyCodeType {
    VerifyCodeAddFriend(1),
    VerifyCodeDeleteFriend(2),
    VerifyCodeCreateGroup(3),
    VerifyCodeJoinGroup(4),
    VerifyCodeQuitGroup(5),
    VerifyCodeTransferGroup(6),
    VerifyCodeTmpSession(7);

    private final int value;

    VerifyCodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
