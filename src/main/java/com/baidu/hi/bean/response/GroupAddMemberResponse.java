/*
 * Parses the reply to adding people to a circle. The add_member tag gives the group id, and each
 * member tag becomes a GroupMember carrying that id, with its imid as orderTag and its lid as
 * pinyin. The Chinese and English error messages are read from the base response before any XML is
 * handled. When the XML is null, the member list stays empty.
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

/**
 * 圈子加人
 *
 */
public class GroupAddMemberResponse extends BaseResponse {

    public long gid;
    /**
     * Final and created at construction, so it is never null, even when there is no XML to parse.
     */
    public final List<GroupMember> members = new ArrayList<GroupMember>();
    public final String errorMsg;
    public final String errorMsgEn;

    public GroupAddMemberResponse(BaseResponse response) {
        super(response);
        errorMsg = response.getString("error_msg");
        errorMsgEn = response.getString("error_msg_en");
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    private void create() {
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("add_member".equals(pullParser.getName())) {
                        gid = getLongAttr(pullParser, "gid");
                    }
                    if ("member".equals(pullParser.getName())) {
                        GroupMember member = new GroupMember();

                        // Takes the gid from the add_member tag seen before this member, and stays
                        // 0 if no such tag has appeared yet.
                        member.groupId = gid;
                        member.orderTag = getLongAttr(pullParser, "imid");
                        member.pinyin = getStringAttr(pullParser, "lid");
                        members.add(member);
                    }
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("GroupAddMemberResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
