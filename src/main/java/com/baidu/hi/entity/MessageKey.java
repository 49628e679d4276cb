package com.baidu.hi.entity;

// CORE-DATA skeleton
public class MessageKey {

    public long msgKeyOne;
    public long sMsgId2;
    public String msgAutoInc;
    public int cutCount;
    public long subId;
    public long msgSubId;
}
