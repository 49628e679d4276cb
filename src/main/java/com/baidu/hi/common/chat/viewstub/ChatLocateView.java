package com.baidu.hi.common.chat.viewstub;

/**
 * 聊天界面的定位部分: 未读提示、回到底部按钮, 跳到某条消息.
 */
public interface ChatLocateView {
    long getChatImid();

    int getChatType();

    /** 正在看更早的历史 (定位模式), 新消息只记数. */
    boolean isLocateMode();

    void showUnreadTip();

    void hideUnreadTip();

    boolean isBackToBottomEnabled();

    boolean isBackToBottomShown();

    void showBackToBottom();

    void hideBackToBottom();

    /**
     * 跳到一条消息.
     *
     * @param locateType 1 到最新, 其他为 msgKeyOne/msgId2 所指的消息
     */
    void locateMessage(int locateType, long msgKeyOne, long msgId2);
}
