/*
 * Public mutable fields grouping the numeric keys that identify one message.
 */
package com.baidu.hi.entity;

public class MessageKey {

    public long msgKeyOne;
    public long sMsgId2;
    public int msgAutoInc;
    public int cutCount;
    public long subId;
    public long msgSubId;
}
