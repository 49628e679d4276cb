/*
 * Reads a group card change. The uid and gid come from protocol fields, and the member's imid and
 * name come from the card element of the XML body. Parsing runs only for a non-empty body;
 * otherwise imid and remark stay at their defaults. Parser and IO errors are logged and stop the
 * pass.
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

//群昵称修改
public class GroupSetCardNotifyResponse
        extends BaseResponse {

    public final long uid;

    public final long gid;

    public long imid;

    /**
     * Holds the name attribute of the card element.
     */
    public String remark;

    public GroupSetCardNotifyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        // Read before parsing, so both are set even without a body.
        this.uid = protocolResponse.getLong("uid");
        this.gid = protocolResponse.getLong("gid");
        this.xml = protocolResponse.getXml();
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
                        // With several card tags, only the last one is kept, since each overwrites
                        // imid and remark.
                        if ("card".equals(parser.getName())) {
                            this.imid = this.getLongAttr(parser, "imid");
                            this.remark = this.getStringAttr(parser, "name");
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("GroupSetCardNotifyResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }

}
