/*
 * Entry points for sending messages, one per kind of send, plus binding to the one chat whose
 * message progress a listener hears.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.message2.BaseMessage;

import java.util.List;

/**
 * 发消息: 每次发送生成一个事务交给分发器. 绑定的会话里的消息把进度告诉 listener.
 */
public interface MessageSender {
    /** 当前聊天界面的会话, 它的消息才通知 listener. */
    void bindChat(long chatId, int chatType);

    void setListener(MsgSenderListener listener);

    /** 聊天界面离开: 不再通知. */
    void unbind();

    void sendMessage(BaseMessage message);

    void sendMessages(List<BaseMessage> messages);

    /** 重发一条失败的消息 (数据库里已有). */
    void resendMessage(BaseMessage message);

    /** 临时会话输入密令后再发. */
    void sendMessageWithVerifyCode(BaseMessage message);

    void sendAudioMessage(BaseMessage message);

    void sendFileMessage(BaseMessage message);
}
