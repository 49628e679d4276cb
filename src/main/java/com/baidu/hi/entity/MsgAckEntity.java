/*
 * Public fields for one acknowledgement: its type, chat, source and target ids, and message keys.
 */
package com.baidu.hi.entity;

public class MsgAckEntity {

    public int type;
    public long chatId;
    public long sMsgId2;
    public long sBaseMsgId;
    public long from;
    public long toId;
    public long to;
    public long msgKeyOne;
}
