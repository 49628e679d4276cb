package com.baidu.hi.video.listener;

import com.baidu.hi.entity.ChatInformation;

/**
 * 视频事务状态；
 */
public interface VideoStateListener {
    /**
     * 开始事务；
     * @param chatInformation chatInformation
     */
    void onStart(ChatInformation chatInformation);
    /**
     * 成功；
     * @param chatInformation chatInformation
     */
    void onSuccess(ChatInformation chatInformation);

    /**
     * 失败；
     * @param chatInformation chatInformation
     */
    void onFailure(ChatInformation chatInformation);

    void onElementFinished(ChatInformation chatInformation);
}
