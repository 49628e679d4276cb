/*
 * Describes a group join acknowledgement. The type, quiet and base message id come from the base
 * response. The group, applicant, manager and agree fields come from the join_ack_notify element
 * of the XML. The XML is cut after its last '>' before parsing. Without XML those fields keep
 * their defaults, with innerGroup at -1.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class GroupSysMsgJoinAckNotifyResponse extends BaseResponse {

    public final int type;
    public final int quiet;
    public final long baseMsgId;
    public long gid;
    public int chatType;
    public String name;
    public Long applicant;
    public String lid;
    public long manager;
    public String managerLid;
    public int agree;
    //平台内互通群标识
    public int innerGroup = -1;

    public GroupSysMsgJoinAckNotifyResponse(final BaseResponse response) {
        super(response);

        xml = response.getXml();

        type = response.getInt("type");
        quiet = response.getInt("quiet");
        baseMsgId = response.getLong("s_basemsgid");

        if (!TextUtils.isEmpty(xml)) {
            // Drops the characters after the final '>', so "<a/>xyz" becomes "<a/>". With no '>'
            // at all, lastIndexOf gives -1 and the string becomes empty.
            xml = xml.substring(0, xml.lastIndexOf(">") + 1);
            parseJoinAck(xml);
        }
    }

    private void parseJoinAck(final String xml) {
        final XmlPullParser parser;

        StringReader reader = null;
        try {
            parser = Xml.newPullParser();
            LogUtil.i("GroupSysMsgJoinAckNotifyResponse", xml);
            reader = new StringReader(xml);
            parser.setInput(reader);
            // This local type is the parser event kind and shadows the final type field.
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    if (("join_ack_notify").equals(parser.getName())) {
                        gid = getLongAttr(parser, "gid");
                        chatType = getIntAttr(parser, "chat_type");
                        name = getStringAttr(parser, "name");
                        applicant = getLongAttr(parser, "applicant");
                        lid = getStringAttr(parser, "lid");
                        manager = getLongAttr(parser, "manager");
                        managerLid = getStringAttr(parser, "manager_lid");

                        agree = getIntAttr(parser, "agree");
                        // 是否是平台内互通群
                        innerGroup = getIntAttr(parser, "inner_group", -1);
                    }
                    break;
                default:
                    break;
                }

                type = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupSysMsgJoinAckNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
