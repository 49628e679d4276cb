/*
 * Parses a push about members who joined a group or were pulled into it. The constructor reads the
 * base message id, notify type and quiet flag from the base response, trims anything after the
 * last '>' in the XML, and then hands the XML to parseMembers. The root tag sets the group id,
 * chat type, name, auto-name flag, inviter and manager, and each member tag builds a GroupMember.
 * Only members whose agree is 1 are kept. While scanning, it also records whether the signed-in
 * account's imid appears on any member tag, agreed or not.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 加群或者拉人进群的推送
 *
 */
public class GroupAddMemberAckNotifyResponse extends BaseResponse {

    public long inviter;
    public String inviterLid;
    public String name;
    public int isAutoName;

    private long gid;
    private int chatType;
    /**
     * Becomes true once any member tag carries the current account's imid, and is never set back
     * to false.
     */
    private boolean isMember = false;
    private long manager;
    private String managerLid;

    /**
     * Stays null when the XML is blank.
     */
    private List<GroupMember> members;

    private final long baseMsgId;
    private final int notifyType;
    private final int quiet;

    public GroupAddMemberAckNotifyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        baseMsgId = response.getLong("s_basemsgid");
        notifyType = response.getInt("type");
        quiet = response.getInt("quiet");
        if (StringUtils2.isNotBlank(xml)) {
            int p = xml.lastIndexOf(">") + 1;
            xml = xml.substring(0, p);
            members = parseMembers(xml);
        }
    }

    public long getBaseMsgId() {
        return baseMsgId;
    }

    public int getQuiet() {
        return quiet;
    }

    public int getChatType() {
        return chatType;
    }

    public long getGid() {
        return gid;
    }

    public boolean isMember2() {
        return isMember;
    }

    public long getManager() {
        return manager;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    /**
     * Writes gid, chatType and the other root fields as side effects, and returns the agreed
     * members found before any exception.
     */
    private List<GroupMember> parseMembers(String xml) {
        List<GroupMember> members = new ArrayList<GroupMember>();
        StringReader reader = null;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            reader = new StringReader(xml);
            pullParser.setInput(reader);
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("add_member_ack_notify".equals(pullParser.getName())) {
                        gid = getLongAttr(pullParser, "gid");
                        chatType = getIntAttr(pullParser, "chat_type");

                        name = getStringAttr(pullParser, "name");
                        isAutoName = getIntAttr(pullParser, "is_auto_name");

                        inviter = getLongAttr(pullParser, "inviter");
                        inviterLid = getStringAttr(pullParser, "inviter_lid");

                        manager = getLongAttr(pullParser, "manager");
                        managerLid = getStringAttr(pullParser, "manager_lid");
                    }

                    if ("member".equals(pullParser.getName())) {
                        GroupMember member = new GroupMember();

                        // Uses the gid field as it stands at this point, so a member tag placed
                        // before the root tag would get the earlier value, 0 by default.
                        member.groupId = gid;
                        member.orderTag = getLongAttr(pullParser, "imid");

                        // The account lookup runs only until a match is found, so members after
                        // the match skip it.
                        if (!isMember) {
                            long imid = AccountManager.getInstance().getCurrentImid();
                            if (member.orderTag == imid) {
                                isMember = true;
                            }
                        }

                        // The lid attribute fills both displayName and pinyin, and the join_seq
                        // attribute becomes the member's order, with sortFlag fixed at 0.
                        member.displayName = getStringAttr(pullParser, "lid");
                        member.pinyin = getStringAttr(pullParser, "lid");

                        member.order = getLongAttr(pullParser, "join_seq");
                        member.sortFlag = 0;

                        int agree = getIntAttr(pullParser, "agree");
                        // A member with any agree value other than 1, such as 0, is parsed but not
                        // added.
                        if (agree == 1) {
                            members.add(member);
                        }
                    }
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupAddMemberAckNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return members;
    }
}
