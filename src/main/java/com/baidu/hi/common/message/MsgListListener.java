package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.BaseListener;
import com.baidu.hi.entity.ChatInformation;

import java.util.List;

/**
 * 监听
 *
 */
public interface MsgListListener extends BaseListener {

    /**
     * 通知消息数据缓冲更新
     */
    void onBufferUpdated(MessageBuffer messageBuffer);

    /**
     * 差分消息
     *
     * @param diffList 差分消息列表
     */
    void onDiffListUpdated(List<ChatInformation> diffList);
}
