/*
 * Parses a notice that managers were added to a group. The root add_manager_notify tag supplies
 * the group id and chat type, and each manager tag becomes a GroupMember. Each manager takes the
 * gid read so far, so the root tag has to come before the managers. Text after the last '>' is cut
 * off before parsing, and any exception is logged, keeping the members already read.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 添加管理员的通知
 *
 */
public class GroupAddManagerNotifyResponse extends BaseResponse {

    public long gid;
    public int chatType;
    /**
     * Null until the XML is non-blank; after that it is a list, which is empty if parsing fails
     * before any manager tag.
     */
    public List<GroupMember> members = null;
    public final long baseMsgId;

    public GroupAddManagerNotifyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        baseMsgId = response.getLong("s_basemsgid");
        if (StringUtils2.isNotBlank(xml)) {
            // Keeps everything up to and including the last '>', so "<a/>xyz" becomes "<a/>". If
            // the text has no '>', p is 0 and the XML becomes empty.
            int p = xml.lastIndexOf(">") + 1;
            xml = xml.substring(0, p);
            create();
        }
    }

    private void create() {
        members = new ArrayList<GroupMember>();
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("add_manager_notify".equalsIgnoreCase(pullParser.getName())) {
                        gid = getLongAttr(pullParser, "gid");
                        chatType = getIntAttr(pullParser, "chat_type");
                    }

                    if ("manager".equals(pullParser.getName())) {
                        long imid = getLongAttr(pullParser, "imid");
                        String lid = getStringAttr(pullParser, "lid");
                        GroupMember member = new GroupMember();
                        // The manager's imid is stored in orderTag and its lid in pinyin.
                        member.orderTag = imid;
                        member.pinyin = lid;
                        member.groupId = gid;
                        members.add(member);
                    }
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupAddManagerNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
