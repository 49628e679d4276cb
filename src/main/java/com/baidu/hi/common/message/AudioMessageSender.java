/*
 * A FileMessageSender that flags its first message as waiting for file transfer before the shared
 * send flow runs.
 */
package com.baidu.hi.common.message;

/**
 * 语音消息: 录完的语音先上传, 上传完再发, 所以它总等文件传输.
 */
public class AudioMessageSender extends FileMessageSender {
    @Override
    protected int runTransaction() {
        getMessage().setNeedWaitingFileTransfer(true);
        return super.runTransaction();
    }

    @Override
    public String getTransactionName() {
        return "AudioMessageSender";
    }
}
