/*
 * Runs FileMessageSender's flow unchanged; only its transaction name differs.
 */
package com.baidu.hi.common.message;

/**
 * 一次发多条 (多张图, 多个文件): 依次入库、上屏、进发送队列.
 */
public class MultiMessageSender extends FileMessageSender {
    @Override
    public String getTransactionName() {
        return "MultiMessageSender";
    }
}
