package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to query:get_offline_msg: the messages that came while the user was off line, each a
 * whole msg packet in Base64 in the body attribute of a msg tag. Code 210: more remain, ask
 * again from beginKey/endKey.
 */
public class OfflineMsgResponse extends BaseResponse {

    public final List<ChatMessage2> messages = new ArrayList<>();

    final List<EappMessageItem> eappItems = new ArrayList<>();

    public final String beginKey;

    public final String endKey;

    private final long nextTimestamp;

    public OfflineMsgResponse(BaseResponse response) {
        super(response);
        beginKey = response.getString("begin_key");
        endKey = response.getString("end_key");
        nextTimestamp = response.getLong("next_timestamp");
        parseMessages(xml, messages, eappItems);
    }

    /**
     * Unpacks the nested packets of a message list: public-account ones (module eapp) into
     * eappItems, chat messages into messages.
     */
    static void parseMessages(String xml, List<ChatMessage2> messages, List<EappMessageItem> eappItems) {
        if (TextUtils.isEmpty(xml)) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"msg".equals(parser.getName())) {
                    continue;
                }
                String body = getStringAttr(parser, "body");
                if (TextUtils.isEmpty(body)) {
                    continue;
                }
                BaseResponse nested = BaseResponse.parseResponse(Base64.decode(body, Base64.DEFAULT));
                if (nested == null) {
                    continue;
                }
                if ("eapp".equals(nested.type)) {
                    eappItems.add(new EappMessageItem(nested));
                } else {
                    messages.add(new MsgNotifyResponse(nested).message);
                }
            }
        } catch (Exception e) {
            LogUtil.e("OfflineMsgResponse", "parseMessages", e);
        }
    }

    /**
     * A friend request notice as a verify-box message: who asks whom, with the request text
     * (the body's text attribute); null without a sender.
     */
    public static SysMessage toSysMessage(BaseResponse notify) {
        long from = notify.getLong("from");
        if (from <= 0) {
            return null;
        }
        SysMessage message = new SysMessage();
        message.setFromUid(from);
        message.setToUid(notify.getLong("to"));
        message.setFromAccount(notify.getString("from_account"));
        message.setCreateTime(notify.getLong("time"));
        message.setBaseMsgId(notify.getLong("s_basemsgid"));
        String xml = notify.getXml();
        if (!TextUtils.isEmpty(xml)) {
            int start = xml.indexOf("text=\"");
            if (start >= 0) {
                int end = xml.indexOf('"', start + 6);
                message.setMessage(xml.substring(start + 6, end < 0 ? xml.length() : end));
            }
        }
        return message;
    }

    public List<ChatMessage2> getMessages() {
        return messages;
    }

    public List<EappMessageItem> getEappItems() {
        return eappItems;
    }

    public long getNextTimestamp() {
        return nextTimestamp;
    }
}
