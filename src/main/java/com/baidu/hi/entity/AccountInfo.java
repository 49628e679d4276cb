package com.baidu.hi.entity;

// CORE-DATA skeleton
public class AccountInfo {

    public long corpId;

    public long getCorpId() {
        return corpId;
    }
}
