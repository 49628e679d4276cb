package com.baidu.hi.common.chat.viewstub;

/**
 * 输入面板切到按住说话 (语音消息) 模式时, 语音面板回调聊天界面的接口.
 */
public interface AudioModeStubCallback {
}
