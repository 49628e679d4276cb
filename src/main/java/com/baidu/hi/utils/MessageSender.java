package com.baidu.hi.utils;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.net.NetworkManager;

import java.nio.charset.StandardCharsets;

/** Base of the mocks: hands protocol text to the app as if the server had sent it. */
public abstract class MessageSender {
    protected void sendMessage(String packet) {
        BaseResponse response = BaseResponse.parseResponse(packet.getBytes(StandardCharsets.UTF_8));
        if (response == null) {
            LogUtil.w("MessageSender", "bad packet: " + packet);
            return;
        }
        NetworkManager.getInstance().getDispatcher().dispatch(response);
    }
}
