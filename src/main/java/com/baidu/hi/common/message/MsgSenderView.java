package com.baidu.hi.common.message;

import android.support.annotation.NonNull;

import com.baidu.hi.bean.command.VerifyCodeCommand;
import com.baidu.hi.bean.response.VerifyResponse;
import com.baidu.hi.common.event.MessageEventListener;

/**
 * 消息发送UI接口
 */
public interface MsgSenderView extends MessageEventListener {

    /**
     * 输入密令返回结果.
     *
     * @param status 状态
     * @param verifyCode 密令
     */
    void onVerifyCodeResult(@NonNull VerifyResponse status, VerifyCodeCommand verifyCode);

    /**
     * 获取待发送消息个数.
     *
     * @return 消息个数
     */
    int getPendingCount();
}
