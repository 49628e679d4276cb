/*
 * Reads a notify that members were removed from a group. The message id and quiet flag come from
 * protocol fields. The group attributes, the manager who acted and the removed members come from
 * one pull-parser pass over the trimmed XML body. A null or empty body skips parsing and leaves
 * members null. Any exception ends the pass and is logged, keeping whatever was read before it.
 */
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

    public GroupDeleteMemberNotifyResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
        this.baseMsgId = protocolResponse.getLong("s_basemsgid");
        this.quiet = protocolResponse.getInt("quiet");
        if (!TextUtils.isEmpty(xml)) {
            // Cuts the body after its last '>', so "<m/>tail" becomes "<m/>" and trailing text
            // after the final tag is not parsed.
            this.xml = this.xml.substring(0, xml.lastIndexOf(">") + 1);
            this.parseMembers(xml);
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
                        // Group attributes are read from this tag; if it appears more than once,
                        // the last one wins.
                        if ("delete_member_notify".equals(parser.getName())) {
                            gid = this.getLongAttr(parser, "gid");
                            chatType = this.getIntAttr(parser, "chat_type");
                            managerId = this.getLongAttr(parser, "manager");
                            managerLid = this.getStringAttr(parser, "manager_lid");
                            name = this.getStringAttr(parser, "name");
                            autoName = this.getIntAttr(parser, "is_auto_name");
                        }
                        if ("member".equals(parser.getName())) {
                            GroupMember member = new GroupMember();
                            // Takes gid as parsed so far, so member tags must follow
                            // delete_member_notify to carry the right group id; member tags before
                            // it get 0.
                            member.groupId = gid;
                            member.orderTag = this.getLongAttr(parser, "imid");
                            // The same lid attribute fills both displayName and pinyin.
                            member.displayName = this.getStringAttr(parser, "lid");
                            member.pinyin = this.getStringAttr(parser, "lid");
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
