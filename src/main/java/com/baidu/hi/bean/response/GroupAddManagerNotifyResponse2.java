/*
 * Reads a notify about group managers. The message id comes from the protocol fields, while gid,
 * chat type and a list of managers come from the XML body. The constructor trims the body, then
 * create fills the fields in one pull-parser pass. managers is null when there is no body, and
 * empty or partly filled when parsing fails.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupAddManagerNotifyResponse2
        extends BaseResponse {
    public long gid;

    public int chatType;

    public final long baseMsgId;

    public List<GroupMember> managers = null;

    public GroupAddManagerNotifyResponse2(BaseResponse protocolResponse) {
        super(protocolResponse);

        // Read before the body is parsed, so it is set even when the body is null or malformed.
        this.baseMsgId = protocolResponse.getLong("s_basemsgid");

        this.xml = protocolResponse.getXml();
        if (this.xml != null) {
            // Drops anything after the last '>', so "<a/>xyz" becomes "<a/>". With no '>' at all,
            // lastIndexOf gives -1 and the body becomes empty.
            this.xml = this.xml.substring(0, xml.lastIndexOf(">") + 1);
            this.create();
        }
    }

    private void create() {
        managers = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The name is matched ignoring case, and a later matching tag overwrites
                        // gid and chatType.
                        if ("delete_manager_notify".equalsIgnoreCase(parser.getName())) {
                            this.gid = this.getLongAttr(parser, "gid");
                            this.chatType = this.getIntAttr(parser, "chat_type");
                        }
                        if ("manager".equals(parser.getName())) {
                            long imid = this.getLongAttr(parser, "imid");
                            String lid = this.getStringAttr(parser, "lid");
                            GroupMember groupMember = new GroupMember();
                            // Uses gid as read so far, so a manager tag that comes before the
                            // notify tag gets 0.
                            groupMember.groupId = this.gid;
                            groupMember.orderTag = imid;
                            groupMember.pinyin = lid;
                            this.managers.add(groupMember);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();

            }
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("GroupAddManagerNotifyResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
