/*
 * Reads the response XML and turns each ack element into a MsgAckEntity holding its type, chat id
 * and two server message ids, all collected in acks. Parsing runs once from the constructor when
 * XML is present; without XML, acks stays the empty list set at its declaration.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.MsgAckEntity;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactsGetLatestResponse extends BaseResponse {

    public List<MsgAckEntity> acks = new ArrayList<MsgAckEntity>();

    public ContactsGetLatestResponse(final BaseResponse response) {
        super(response);

        xml = response.getXml();

        if (xml != null) {
            create();
        }
    }

    private void create() {
        // Replaces the declared list, so parsing starts from an empty list.
        acks = new ArrayList<MsgAckEntity>();

        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);

            int type = parser.getEventType();
            // Only start tags named ack are used, whatever their depth; all other elements and
            // events are passed over.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if ("ack".equals(parser.getName())) {
                        final MsgAckEntity item = new MsgAckEntity();

                        item.type = getIntAttr(parser, "type");
                        item.chatId = getLongAttr(parser, "chat_id");
                        item.sMsgId2 = getLongAttr(parser, "s_msgid2");
                        item.sBaseMsgId = getLongAttr(parser, "s_basemsgid");

                        acks.add(item);
                    }
                    break;
                default:
                    break;
                }

                type = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("ContactsGetLatestResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
