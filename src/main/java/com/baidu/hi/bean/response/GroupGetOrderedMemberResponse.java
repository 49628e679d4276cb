/*
 * Reads a group's members in join order into hiChat. Each member element gives an imid, stored in
 * orderTag, and a join_seq, stored in order. The list is attached to hiChat only after the whole
 * body parses, and the timestamp field becomes hiChat.lastUpdateId only when a body exists.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//获取群顺序成员列表
public class GroupGetOrderedMemberResponse extends BaseResponse {

    public final Group hiChat = new Group();

    public GroupGetOrderedMemberResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();

        if (null != this.xml) {
            this.create();
            // Runs after create, so it is set even if parsing failed; with a null body,
            // lastUpdateId keeps its default.
            this.hiChat.lastUpdateId = protocolResponse.getInt("timestamp");
        }
    }

    private void create() {
        // Built in a local list so that hiChat.members is replaced only when parsing reaches the
        // end of the document.
        List<GroupMember> members = new ArrayList<>();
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
                            member.orderTag = this.getLongAttr(parser, "imid");
                            member.order = this.getLongAttr(parser, "join_seq");
                            members.add(member);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            // A parser or IO error skips this assignment, leaving hiChat.members at Group's own
            // default.
            this.hiChat.members = members;
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("GroupGetMemberResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
