/*
 * Holds a group info change notice. The uid, lid and base message id come from the base response,
 * and the XML body is flattened into a map from attribute name to value covering every attribute
 * on every element. The gid and chat_type attributes are also copied into typed fields as they are
 * met. When there is no XML, attributes stays null and gid and chatType keep 0.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupSetInfoNotifyResponse extends BaseResponse {

    public HashMap<String, String> attributes = null;

    public final long uid;
    public final String lid;
    public final long baseMsgId;
    public int chatType;
    public long gid;

    public GroupSetInfoNotifyResponse(final BaseResponse response) {
        super(response);

        uid = response.getLong("uid");
        lid = response.getString("lid");
        baseMsgId = response.getLong("s_basemsgid");
        xml = response.getXml();

        if (xml != null) {
            create();
        }
    }

    private void create() {
        attributes = new HashMap<String, String>();

        final XmlPullParser parser = Xml.newPullParser();
        final StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);

            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:

                    // All elements are scanned, not one named tag. If two elements share an
                    // attribute name, the later value overwrites the earlier one in the map and in
                    // the typed fields. For example, gid on a parent and then on a child leaves
                    // the child's gid.
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; ++i) {
                        String attrName = parser.getAttributeName(i);
                        attributes.put(attrName, getStringAttr(parser, attrName));

                        if ("gid".equals(attrName)) {
                            gid = getLongAttr(parser, attrName);
                        }
                        if ("chat_type".equals(attrName)) {
                            chatType = getIntAttr(parser, attrName);
                        }
                    }
                    break;
                default:
                    break;
                }

                type = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On error, the map keeps whatever was read before the failure.
            LogUtil.e("GroupSetInfoNotifyReponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
