package com.baidu.hi.entity;

public class Timestamp {

    public long teamTimestamp;
    public long blacklistTimestamp;
    public long commonDeletedTimestamp;
    public long friendTimestamp;
    public long blockTimestamp;
}
