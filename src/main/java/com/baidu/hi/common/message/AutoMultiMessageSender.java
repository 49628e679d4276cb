/*
 * A FileMessageSender that marks every held message as auto-sent, then runs the same store, notify
 * and send steps for each.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;

/**
 * 不在聊天界面发的多条消息 (分享、转发): 不告诉界面, 都标成自动发送.
 */
public class AutoMultiMessageSender extends FileMessageSender {
    @Override
    protected int runTransaction() {
        for (BaseMessage message : getMessages()) {
            message.setAutoSend(true);
        }
        return super.runTransaction();
    }

    @Override
    public String getTransactionName() {
        return "AutoMultiMessageSender";
    }
}
