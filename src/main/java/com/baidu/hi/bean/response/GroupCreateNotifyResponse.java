/*
 * Parses the notice sent after a group is created. The group_info tag gives the id, chat type,
 * name, inner-group flag and creation time, creator_info gives the creator, and each member tag
 * becomes a GroupMember. Members are split on is_extra: a value of 1 goes to extraMembers and any
 * other value goes to members. extraMembers is then sorted by descending join sequence. The notify
 * type, base message id and quick-create flag are read from the base response before parsing
 * starts.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 群创建之后的通知
 *
 */
public class GroupCreateNotifyResponse extends BaseResponse {

    public long creatorImid;
    public String creatorLid;
    public long groupId;
    public String groupName;
    public int chatType;
    public long createTime;
    public int innerGroup = 0;
    public final List<GroupMember> extraMembers = new ArrayList<GroupMember>();
    public final List<GroupMember> members = new ArrayList<GroupMember>();
    public final int notifyType;
    public final long msgKeyOne;

    public boolean quickCreate;

    public GroupCreateNotifyResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        notifyType = response.getInt("type");
        msgKeyOne = response.getLong("s_basemsgid");
        // quickCreate is true only when quick_create equals 1; any other value, including 0, gives
        // false.
        quickCreate = (response.getInt("quick_create") == 1) ? true : false;
        if (xml != null) {
            create();
        }
    }

    private void create() {
        // Reset so that a notice with no group_info tag reports group id 0.
        groupId = 0L;
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("group_info".equals(pullParser.getName())) {
                        groupId = getLongAttr(pullParser, "gid");
                        chatType = getIntAttr(pullParser, "chat_type");
                        groupName = getStringAttr(pullParser, "name");
                        innerGroup = getIntAttr(pullParser, "inner_group", 0);
                        createTime = getLongAttr(pullParser, "create_time");
                    }

                    if ("creator_info".equals(pullParser.getName())) {
                        creatorImid = getLongAttr(pullParser, "imid");
                        creatorLid = getStringAttr(pullParser, "lid");
                    }

                    if ("member".equals(pullParser.getName())) {
                        GroupMember member = new GroupMember();
                        member.orderTag = getLongAttr(pullParser, "imid");
                        member.pinyin = getStringAttr(pullParser, "lid");
                        member.order = getLongAttr(pullParser, "join_seq");

                        // Passes 1 as the extra argument, and only a result of 1 puts the member
                        // in extraMembers.
                        if (getIntAttr(pullParser, "is_extra", 1) == 1) {
                            extraMembers.add(member);
                        } else {
                            members.add(member);
                        }
                    }
                    break;
                }
                eventType = pullParser.next();
            }
            // The sort is inside the try block, so a parse exception skips it and leaves
            // extraMembers in document order.
            if (!extraMembers.isEmpty()) {
                Collections.sort(extraMembers, new Comparator<GroupMember>() {
                    @Override
                    public int compare(GroupMember lhs, GroupMember rhs) {
                        // Sorts by order from high to low. With orders 5 and 3, compare(5, 3)
                        // returns 3 - 5 = -2, so 5 comes first. The long difference is cast to
                        // int.
                        return (int) (rhs.order - lhs.order);
                    }
                });
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("GroupCreateNotifyResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
