/*
 * What a chat screen's sender exposes: its chat id and type, and one send method per kind of
 * content, each taking a MsgExtraInfo.
 */
package com.baidu.hi.common.message;

/**
 * 聊天界面的发送者: 当前会话和从别的界面 (相册, 文件, 待办, 视频) 带回来的发送请求.
 */
public interface MsgSenderContract {
    long getChatId();

    int getChatType();

    void sendSingleImage(MsgExtraInfo msgExtraInfo);

    void sendMultiImage(MsgExtraInfo msgExtraInfo);

    void sendMultiFile(MsgExtraInfo msgExtraInfo);

    void sendTodo(MsgExtraInfo msgExtraInfo);

    void sendVideo(MsgExtraInfo msgExtraInfo);
}
