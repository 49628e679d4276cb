/*
 * Collects group members from the member elements of the XML body into members, each with its imid
 * as id and its monicker as remark. The list is empty when the body is null. Parser or IO errors
 * are logged, and members read before the error are kept.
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

public class GroupGetMemberResponse
        extends BaseResponse {

    /**
     * 获取群成员
     */
    public final List<GroupMember> members = new ArrayList<>();

    /**
     * Takes the XML body from the protocol response; members is filled before the constructor
     * returns.
     */
    public GroupGetMemberResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();

        if (null != this.xml) {
            this.create();
        }
    }

    /**
     * Appends in document order, one entry per member tag, with no check for repeated imids.
     */
    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("member".equals(parser.getName())) {
                            GroupMember member = new GroupMember();
                            member.id = this.getLongAttr(parser, "imid");
                            member.remark = this.getStringAttr(parser, "monicker");
                            members.add(member);
                            LogUtil.i("GroupGetMemberResponse", "memberID: " + member.id + "moniker:" + member.remark);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("GroupGetMemberResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
