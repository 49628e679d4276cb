/*
 * Reads one op_list page. opType, timeStamp and nextType come from headers, and conversations
 * comes from ClearConversationNotifyResponse.parseConversations. A pull-parser pass over the same
 * xml then turns each msg tag into a ChatInformation in items, and each receipt tag, through
 * ReceiptParser.readNotify, into receiptNotifies. Both tag kinds are collected whatever opType
 * says, so a caller picks the list that matches opType.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Conversation;
import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to msg:op_list: by opType (1 recall, 2 receipt, 3 delete) the recalled messages (msg
 * tags), the read receipts (receipt tags) or the cleared conversations (conversation tags);
 * timeStamp to store, nextType for the next page (code 210).
 */
public class OpListResponse extends BaseResponse {

    public final int opType;

    public final long timeStamp;

    public final int nextType;

    public final List<ChatInformation> items = new ArrayList<>();

    public final List<MsgReceiptReadNotify> receiptNotifies = new ArrayList<>();

    public final List<Conversation> conversations;

    public OpListResponse(BaseResponse response) {
        super(response);
        opType = response.getInt("type");
        timeStamp = response.getLong("timestamp");
        nextType = response.getInt("next_type");
        // This is assigned before the empty-body return so that the final field is set on every
        // path.
        conversations = ClearConversationNotifyResponse.parseConversations(xml, false);
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("msg".equals(parser.getName())) {
                    ChatInformation item = new ChatInformation();
                    // The msg tag's type, chat_id and s_basemsgid name the recalled message by its
                    // chat type, its other party and its server base id.
                    item.setMsgType(getIntAttr(parser, "type"));
                    item.setOppositeUid(getLongAttr(parser, "chat_id"));
                    item.setMsgKeyOne(getLongAttr(parser, "s_basemsgid"));
                    items.add(item);
                } else if ("receipt".equals(parser.getName())) {
                    receiptNotifies.add(ReceiptParser.readNotify(parser));
                }
            }
        } catch (Exception e) {
            // A parse error ends the walk here, and items and receiptNotifies keep the entries
            // read before it.
            LogUtil.e("OpListResponse", "parse", e);
        }
    }
}
