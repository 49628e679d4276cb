/*
 * Callback for the chat screen's presenter layer, through which MsgReceiveProcessor hands over
 * received messages, messages to delete, other-conversation messages and messages sent from this
 * client.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.entity.ChatInformation;

import java.util.List;

/**
 * 会话界面p层回调
 */
public interface MsgReceiveCallback {
    void showAndReceiveChatInformationList(List<ChatInformation> chatInfoList);
    void showAndReceiveNeedDeleteMsg(List<ChatInformation> chatInformations);
    // 其他会话相关
    void showAndReceiveOtherChatInformationList(boolean schemeMatched, List<ChatInformation> chatInformationList, int messageType, long chatId);
    // 当前会话的发送消息相关
    void showAndSendChatInformationList(List<ChatInformation> sendList);
}
