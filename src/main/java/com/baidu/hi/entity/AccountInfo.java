/*
 * Plain holder for a company id, read through getCorpId with no other logic.
 */
package com.baidu.hi.entity;

public class AccountInfo {

    public long corpId;

    public long getCorpId() {
        return corpId;
    }
}
