/*
 * Turns a deletion notice into a list of ChatInformation items, one per delete element in the XML,
 * and also reads the sender id from the base response. Each item gets its message type, the chat
 * id stored in one of three fields chosen by that type, and two server message ids. Absent or
 * empty attributes are skipped, leaving the item's defaults.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 消息删除通知的返回封装类.
 *
 */
public class MsgDeleteNotifyResponse extends BaseResponse {

    private final long from;

    public final List<ChatInformation> deletes;

    public MsgDeleteNotifyResponse(final BaseResponse response) {
        super(response);
        // Created before parsing, so it is empty rather than null when there is no XML.
        deletes = new ArrayList<>();
        xml = response.getXml();

        from = response.getLong("from");

        if (xml != null) {
            create();
        }
    }

    private void create() {
        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if ("delete".equals(parser.getName())) {
                        final ChatInformation item = new ChatInformation();
                        // The type is set first because the chat_id branch below runs the item's
                        // type checks after it. Without a type attribute, those checks see the
                        // default msgType.
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "type"))) {
                            item.msgType = getIntAttr(parser, "type");
                        }
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "chat_id"))) {
                            // chat_id goes to oppositeOwner when isGroupOrTopicMsg holds, to
                            // oppositeUid when isTextMsg or isMsgType4 holds, and to toId
                            // otherwise.
                            if (item.isGroupOrTopicMsg()) {
                                item.oppositeOwner = getLongAttr(parser, "chat_id");
                            } else if (item.isTextMsg() || item.isMsgType4()) {
                                item.oppositeUid = getLongAttr(parser, "chat_id");
                            } else {
                                item.toId = getLongAttr(parser, "chat_id");
                            }
                        }
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "s_msgid2"))) {
                            item.clientMsgId = getLongAttr(parser, "s_msgid2");
                        }
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "s_basemsgid"))) {
                            item.msgKeyOne = getLongAttr(parser, "s_basemsgid");
                        }

                        deletes.add(item);
                    }
                    break;
                default:
                    break;
                }

                type = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MsgDeleteNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
