package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.receipt.ReceiptDetailData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answer to msg:receipt_detail: who has read a receipt message (read ids) and who not (unread
 * ids), for the message named by the type, chat_id and s_basemsgid headers.
 */
public class MsgReceiptDetailResponse extends BaseResponse {

    private static final Pattern IDS = Pattern.compile("<(read|unread)\\s+ids=\"([0-9,]*)\"");

    public final ReceiptDetailData detail = new ReceiptDetailData();

    public final ChatInformation chatInformation = new ChatInformation();

    public MsgReceiptDetailResponse(BaseResponse response) {
        super(response);
        chatInformation.setMsgType(response.getInt("type"));
        chatInformation.setOppositeUid(response.getLong("chat_id"));
        chatInformation.setMsgKeyOne(response.getLong("s_basemsgid"));
        detail.readIds = new ArrayList<>();
        detail.unreadIds = new ArrayList<>();
        if (xml != null) {
            Matcher m = IDS.matcher(xml);
            while (m.find()) {
                for (String id : m.group(2).split(",")) {
                    if (!id.isEmpty()) {
                        ("read".equals(m.group(1)) ? detail.readIds : detail.unreadIds).add(Long.parseLong(id));
                    }
                }
            }
        }
    }
}
