/*
 * Public fields describing one chat query: page size, type, chat id, id and time bounds, sender
 * and search text.
 */
package com.baidu.hi.entity;

public class ChatQueryParams {
    public int pageSize;
    public int type;
    public long chatId;
    public String keyword;
    public long maxId;
    public long minId;
    public long startTime;
    public long endTime;
    public long fromUid;
    public String queryText;


}
