/*
 * An immutable value: a locate type and two long message keys, each set once in the constructor.
 * toString prints msgKeyOne under the label baseMsgId.
 */
package com.baidu.hi.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用于获取后续消息使用的定位类
 */
public class FastLocateBackwardEntity {

    //消息定位类型
    public final int locateType;

    //消息id1
    public final long msgKeyOne;

    //消息id2
    public final long msgId2;

    /**
     * Kept in source only and declares no constants, so it marks the intended values but enforces
     * no check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LocateType {
    }

    public FastLocateBackwardEntity(@LocateType int locateType, long msgKeyOne, long msgId2) {
        this.locateType = locateType;
        this.msgKeyOne = msgKeyOne;
        this.msgId2 = msgId2;
    }

    @Override public String toString() {
        return "FastLocateBackwardEntity{" +
                "locateType=" + locateType +
                ", baseMsgId=" + msgKeyOne +
                ", msgId2=" + msgId2 +
                '}';
    }
}
