/*
 * Reads the result of a delete request. Every delete element in the XML is counted, and those
 * whose result is 400, 404 or missing are collected in failedDeletes. Each failed item is built
 * with its type, its chat id placed by that type, and two server message ids. Parsing runs from
 * the constructor when XML is present, and the method can also be called again.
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

public class MsgDeleteResponse extends BaseResponse {

    public final List<ChatInformation> failedDeletes;
    /**
     * Counts every delete element, whether it failed or not.
     */
    public int count;

    public MsgDeleteResponse(final BaseResponse response) {
        super(response);

        failedDeletes = new ArrayList<>();

        LogUtil.i("MESSAGE_DELETE", "MsgDeleteResponse::response" + response);

        xml = response.getXml();

        if (xml != null) {
            parseDeleteResult();
        }
    }

    /**
     * 解析失败的消息.
     */
    public void parseDeleteResult() {
        // Neither the list nor count is reset here, so a second call appends the same items again
        // and doubles count.
        LogUtil.i("MESSAGE_DELETE", "删除失败的消息xml-> " + xml);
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
                        // -1 marks a missing or empty result attribute, which is later treated as
                        // a failure.
                        int result = -1;
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "result"))) {
                            result = getIntAttr(parser, "result");
                        }
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "type"))) {
                            item.msgType = getIntAttr(parser, "type");
                        }
                        if (StringUtils2.isNotEmpty(parser.getAttributeValue(null, "chat_id"))) {
                            // msgType is set before this point because the field for chat_id is
                            // chosen by the item's type checks. For example, a group or topic type
                            // fills oppositeOwner.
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
                        // For example, result="404" adds the item, result="200" only raises count,
                        // and no result attribute adds it.
                        if (result == 404 ||
                            result == 400 ||
                            result == -1) { // -1 表示未返回 result
                            failedDeletes.add(item);
                        }

                        count += 1;
                    }
                    break;
                default:
                    break;
                }

                type = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("MsgDeleteResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
