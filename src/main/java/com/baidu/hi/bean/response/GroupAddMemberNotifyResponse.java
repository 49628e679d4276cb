/*
 * Parses a group-join push into a group id, the manager who acted and a list of joined members.
 * The constructor first reads the base message id, wait-agree flag, notify type and quiet flag.
 * For non-empty XML it trims the text after the last '>' and calls parseMembers. The group id is
 * collected in a local variable and written to gid only after parsing ends, which still happens
 * after a logged exception. Every member tag is added to the list, with its imid and lid filled in
 * only when they are present.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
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
 * 加入群推送
 *
 */
public class GroupAddMemberNotifyResponse extends BaseResponse {

    public long gid;
    // 入群是否需要申请
    private final int waitAgree;

    public final int notifyType;
    public final long baseMsgId;
    private boolean isMember = false;
    public long manager;
    public String managerLid;
    public List<GroupMember> members;

    private final int quiet;

    public GroupAddMemberNotifyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        baseMsgId = response.getLong("s_basemsgid");
        waitAgree = response.getInt("wait_agree");
        notifyType = response.getInt("type");
        quiet = response.getInt("quiet");
        if (!TextUtils.isEmpty(xml)) {
            int p = xml.lastIndexOf(">") + 1;
            xml = xml.substring(0, p);
            members = parseMembers(xml);
        }
    }

    private List<GroupMember> parseMembers(String xml) {
        List<GroupMember> members = new ArrayList<GroupMember>();
        // Stays 0 when the root tag has no gid or parsing fails before reaching it.
        long localGid = 0;
        StringReader reader = null;
        try {
            XmlPullParser pullParser = Xml.newPullParser();
            reader = new StringReader(xml);
            pullParser.setInput(reader);
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("add_member_notify".equals(pullParser.getName())) {
                        String gidStr = pullParser.getAttributeValue(null, "gid");
                        // The gid is parsed with Long.parseLong, so a non-numeric value throws.
                        // The catch for Exception logs it and ends the scan.
                        if (StringUtils2.isNotEmpty(gidStr)) {
                            localGid = Long.parseLong(gidStr);
                        }
                        String managerStr = getStringAttr(pullParser, "manager");
                        if (StringUtils2.isNotEmpty(managerStr)) {
                            manager = Long.parseLong(managerStr);
                        }
                        managerLid = getStringAttr(pullParser, "manager_lid");
                    }

                    if ("member".equals(pullParser.getName())) {
                        GroupMember member = new GroupMember();

                        String imidStr = pullParser.getAttributeValue(null, "imid");
                        if (StringUtils2.isNotEmpty(imidStr)) {
                            member.orderTag = Long.parseLong(imidStr);
                            // Reassigned for every member that has an imid, so after the loop it
                            // holds the comparison for the last such member.
                            isMember = Long.parseLong(imidStr) ==
                                    ((AccountManager.getInstance().getCurrentImid()));
                        }

                        String lid = getStringAttr(pullParser, "lid");
                        // A blank lid leaves displayName and pinyin unset, but the member is still
                        // added.
                        if (StringUtils2.isNotBlank(lid)) {
                            member.displayName = lid;
                            member.pinyin = lid;
                        }
                        members.add(member);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {
            LogUtil.e("GroupAddMemberNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
        // This assignment runs after the finally block, so gid gets localGid even when an
        // exception stopped the scan.
        this.gid = localGid;
        return members;
    }
}
