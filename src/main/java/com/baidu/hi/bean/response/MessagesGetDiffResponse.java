/*
 * Parses a message diff reply. The contact element gives a result code and the ids to resume from.
 * Each msgs element carries a Base64 body that is decoded into a nested response. A nested
 * response becomes a ChatMessage2 entry only if its command is one of four message commands and
 * its code is not 10000. Each entry is marked read, needing sync, from the diff, with no unread
 * count, no user notice and selected. Parsing runs once in the constructor when the XML is
 * non-empty.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MessagesGetDiffResponse extends BaseResponse {

    /**
     * Final and never null; it is empty when there is no XML or no message qualifies.
     */
    public final List<ChatMessage2> messages;

    public int result;

    public long nextSMsgId2;

    public long nextSBaseMsgId;

    public MessagesGetDiffResponse(final BaseResponse response) {
        super(response);
        messages = new ArrayList<>();
        xml = response.getXml();
        //写入该消息的LogId
        setLogId(response.getLogId());
        if (xml != null && !xml.isEmpty()) {
            parseDiff(xml);
        }
    }

    private void parseDiff(final String content) {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(content);

        try {
            parser.setInput(reader);

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if ("contact".equals(parser.getName())) {
                        // A missing or non-numeric result throws, which ends the whole parse, so
                        // any later msgs elements are skipped.
                        result = Integer.parseInt(parser.getAttributeValue(null, "result"));

                        final String sMsgId2 = parser.getAttributeValue(null, "next_s_msgid2");
                        // The next ids keep 0 when their attributes are missing or empty.
                        if (!TextUtils.isEmpty(sMsgId2)) {
                            nextSMsgId2 = Long.parseLong(sMsgId2);
                        }

                        final String sBaseMsgId = parser.getAttributeValue(null, "next_s_basemsgid");
                        if (!TextUtils.isEmpty(sBaseMsgId)) {
                            nextSBaseMsgId = Long.parseLong(sBaseMsgId);
                        }
                    } else if ("msgs".equals(parser.getName())) {
                        final String body = getStringAttr(parser, "body");

                        if (!TextUtils.isEmpty(body)) {
                            final byte[] data = Base64.decode(body, Base64.DEFAULT);
                            // The decoded bytes are parsed as a full response; a null result is
                            // skipped by the check below.
                            BaseResponse response = BaseResponse.parseResponse(data);

                            // All conditions must hold. For example, a msg_sync response with code
                            // 10000 is dropped.
                            if (null != response && response.code != 10000 && (response.command.equals("msg_notify") || response.command.equals("tmsg_request") || response.command.equals("msg_request") || response.command.equals("msg_sync"))) {
                                final MsgNotifyResponse msgNotifyResponse = new MsgNotifyResponse(response);
                                msgNotifyResponse.message.isRead = true;
                                msgNotifyResponse.message.needSync = true;
                                msgNotifyResponse.message.fromDiff = true;
                                msgNotifyResponse.message.unreadCount = 0;
                                msgNotifyResponse.message.notifyUser = false;
                                msgNotifyResponse.message.selected = true;
                                messages.add(msgNotifyResponse.message);
                            }
                        }
                    }
                    break;
                default:
                    break;
                }

                type = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("MessagesGetDiffResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }

        // Logs the summary whether or not parsing failed.
        LogUtil.d("MessagesGetDiffResponse", "finish  " + toString());
    }
}
