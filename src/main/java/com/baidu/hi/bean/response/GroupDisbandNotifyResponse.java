/*
 * Reads a group disband notify. The message id comes from the protocol fields, and gid, chat type
 * and name come from the disband_notify element of the trimmed XML body. A null or empty body
 * skips parsing and leaves those three at their defaults. Any exception while parsing is logged
 * and stops the pass.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

//解散群组的notify
public class GroupDisbandNotifyResponse extends BaseResponse {

    public long gid;

    public int chatType;

    public String name;

    public final long baseMsgId;

    public GroupDisbandNotifyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.baseMsgId = protocolResponse.getLong("s_basemsgid");
        this.xml = protocolResponse.getXml();

        if (!TextUtils.isEmpty(xml)) {
            // Keeps the body up to and including its last '>'; a body with no '>' becomes empty.
            this.xml = this.xml.substring(0, xml.lastIndexOf(">") + 1);
            this.parseDisband(this.xml);
        }
    }

    /**
     * Works on the body it is passed, which the constructor supplies as the trimmed xml.
     */
    private void parseDisband(String body) {
        XmlPullParser parser = null;
        StringReader reader = null;
        try {
            parser = Xml.newPullParser();
            LogUtil.i("GroupDisbandNotifyResponse", body);
            reader = new StringReader(body);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // If the tag repeats, later values overwrite earlier ones.
                        if ("disband_notify".equals(parser.getName())) {
                            gid = this.getLongAttr(parser, "gid");
                            chatType = this.getIntAttr(parser, "chat_type");
                            name = this.getStringAttr(parser, "name");
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (Exception e) {
            LogUtil.e("GroupDisbandNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
