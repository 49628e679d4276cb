package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

//群组成员删除的notify
public class GroupDeleteMemberNotifyResponse extends BaseResponse {

    public final long baseMsgId;

    public final int quiet;

    public int autoName;

    public long gid;

    public int chatType;

    public List<GroupMember> members;

    public String name;

    public long managerId;

    public String managerLid;

    /**
     * baseMsgId and quiet come from the protocol fields. Everything else comes from the XML body.
     */
    public GroupDeleteMemberNotifyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.body = protocolResponse.getBody();
        this.baseMsgId = protocolResponse.getLong("s_basemsgid");
        this.quiet = protocolResponse.getInt("quiet");
        // A null or empty body leaves members null and the parsed fields at their defaults.
        if (!TextUtils.isEmpty(body)) {
            // Cuts trailing text after the last '>', so "<x/>\0" becomes "<x/>".
            this.body = this.body.substring(0, body.lastIndexOf(">") + 1);
            this.parseMembers(body);
        }
    }

    private void parseMembers(String body) {
        members = new ArrayList<>();
        XmlPullParser parser = null;
        StringReader reader = null;
        try {
            parser = Xml.newPullParser();
            LogUtil.i("GroupDeleteMemberNotifyResponse", body);
            reader = new StringReader(body);
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("delete_member_notify".equals(parser.getName())) {
                            // Members take gid from here, so they need this tag to come before
                            // them. Otherwise they get 0.
                            gid = this.readLong(parser, "gid");
                            chatType = this.readInt(parser, "chat_type");
                            managerId = this.readLong(parser, "manager");
                            managerLid = this.readString(parser, "manager_lid");
                            name = this.readString(parser, "name");
                            autoName = this.readInt(parser, "is_auto_name");
                        }
                        if ("member".equals(parser.getName())) {
                            GroupMember member = new GroupMember();
                            member.groupId = gid;
                            member.orderTag = this.readLong(parser, "imid");
                            // displayName and pinyin are both filled from the same lid attribute.
                            member.displayName = this.readString(parser, "lid");
                            member.pinyin = this.readString(parser, "lid");
                            members.add(member);
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupDeleteMemberNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
