package com.baidu.hi.common.message;

import com.baidu.hi.common.transaction.TransactionCallback;
import com.baidu.hi.entity.ChatInformation;

import java.util.List;

/**
 *
 *消息差集 请求的回调接口
 */

public interface MsgDiffListener extends TransactionCallback {

    /**
     * 获取消息结果后会调用的接口
     * @param transactionId 事务ID
     * @param transactionCode 交易码
     * @param hasMoreMessages 是否还有更多的消息
     * @param messageList 消息列表
     */
    void onTransactionResult(int transactionId, int transactionCode, boolean hasMoreMessages,
            List<ChatInformation> messageList);
}
