package com.baidu.hi.bean.response;

import com.baidu.hi.eapp.entity.EappMessage;

/**
 * A public-account message found in a message list (a nested eapp packet).
 */
public class EappMessageItem {

    private final EappMessage message;

    EappMessageItem(BaseResponse packet) {
        message = new EappMessage(packet.getXml());
    }

    public EappMessage getMessage() {
        return message;
    }
}
