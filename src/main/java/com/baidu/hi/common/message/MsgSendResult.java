package com.baidu.hi.common.message;

/**
 * 一次发送的结果. MsgSendProcessor 的结果从回调来, 这里没有同步的结果.
 */
public class MsgSendResult {
}
