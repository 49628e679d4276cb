/*
 * Reads a notify that someone left a group. Gid, chat type, uid, lid, the quiet flag and the
 * message id come from protocol fields. The group name, auto-name flag, acceptor and the quitter's
 * lid come from the quit_notify element of the XML body. A null or empty body skips parsing and
 * leaves those XML fields at their defaults; parser and IO errors are logged.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupQuitNotifyResponse
        extends BaseResponse {

    public String name;

    public int autoName;

    public final long gid;

    public final int chatType;

    public final long uid;

    public long acceptor;

    /**
     * Comes from the protocol fields, while quitterLid is the lid attribute of the XML element;
     * the two are read from different sources.
     */
    public final String lid;

    public String quitterLid;

    public final int quiet;

    public final long baseMsgId;

    public GroupQuitNotifyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
        this.gid = protocolResponse.getLong("gid");
        this.chatType = protocolResponse.getInt("chat_type");
        this.uid = protocolResponse.getLong("uid");
        this.lid = protocolResponse.getString("lid");
        this.quiet = protocolResponse.getInt("quiet");
        // All protocol fields are read before parsing, so they are set even when the body is
        // missing or malformed.
        this.baseMsgId = protocolResponse.getLong("s_basemsgid");

        if (StringUtils2.isNotEmpty(xml)) {
            this.create();
        }
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // If the tag repeats, its attributes overwrite the earlier values.
                        if ("quit_notify".equals(parser.getName())) {
                            // 群名称
                            this.name = this.getStringAttr(parser, "name");
                            this.autoName = this.getIntAttr(parser, "is_auto_name");
                            this.acceptor = this.getLongAttr(parser, "acceptor");
                            this.quitterLid = this.getStringAttr(parser, "lid");

                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("GroupQuitNotifyResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
