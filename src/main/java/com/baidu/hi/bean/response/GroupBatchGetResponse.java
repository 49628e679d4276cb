/*
 * Parses a batch of circle records: each group tag becomes a Group, and a nested manager_set
 * supplies that group's list of manager ids. The constructor reads level before parsing because
 * level decides how much of each group tag is read. Level 1 reads only the shared fields plus name
 * and head, while any other level reads the full profile. A group enters the list at its end tag,
 * and a manager_set's ids are attached at its own end tag to the most recent group. A parse or IO
 * error is logged, and groups already closed are kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获得圈子的内容
 *
 */
public class GroupBatchGetResponse extends BaseResponse {

    public List<Group> groups;
    public final int level;

    public GroupBatchGetResponse(BaseResponse response) {
        super(response);
        level = response.getInt("level");
        xml = response.getXml();
        if (xml != null) {
            create();
        }
    }

    /**
     * 解析xml中的圈子信息及管理员id列表
     */
    private void create() {
        groups = new ArrayList<Group>();
        // Holds the most recent group and is not cleared at the group end tag, so a later
        // manager_set still attaches to that group.
        Group group = null;
        // Reset at each manager_set start tag, so a manager_set with blank managers receives no
        // list.
        List<Long> memberIds = null;
        XmlPullParser pullParser = Xml.newPullParser();
        StringReader stringReader = new StringReader(xml);
        try {
            pullParser.setInput(stringReader);
            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("group".equals(pullParser.getName())) {
                        group = new Group();
                        group.id = getLongAttr(pullParser, "gid");
                        group.aliasId = getLongAttr(pullParser, "alias_gid");
                        group.type = getIntAttr(pullParser, "chat_type");
                        group.remark = getStringAttr(pullParser, "remark");
                        group.corpId = getIntAttr(pullParser, "inner_group");
                        group.memberCount = getIntAttr(pullParser, "count");
                        group.validated = getIntAttr(pullParser, "is_exist");
                        group.joinState = getIntAttr(pullParser, "is_member");
                        // At level 1, owner, bulletin, desc and the other profile fields keep the
                        // values a new Group starts with.
                        if (level == 1) {
                            group.name = getStringAttr(pullParser, "name");
                            group.head = getStringAttr(pullParser, "head");
                        } else {
                            group.name = getStringAttr(pullParser, "name");
                            group.baseId = getLongAttr(pullParser, "owner");
                            group.bulletin = getStringAttr(pullParser, "bulletin");
                            if (group.bulletin != null) {
                                // Collapses each run of two or more newlines to exactly two, so
                                // "a\n\n\n\nb" becomes "a\n\nb".
                                group.bulletin = group.bulletin.replaceAll("\n{2,}", "\n\n");
                            }
                            group.bulletinTime = getLongAttr(pullParser, "bulletin_time");
                            group.desc = getStringAttr(pullParser, "desc");
                            if (group.desc != null) {
                                group.desc = group.desc.replaceAll("\n{2,}", "\n\n");
                            }
                            group.headType = getIntAttr(pullParser, "ban");
                            group.friendlyLevel = getIntAttr(pullParser, "friendly_level");
                            group.quietJoin = getIntAttr(pullParser, "quiet_join");
                            group.quietQuit = getIntAttr(pullParser, "quiet_quit");
                            group.head = getStringAttr(pullParser, "head");
                            group.timestamp = getLongAttr(pullParser, "timestamp");
                            group.manageMode = getIntAttr(pullParser, "manage_mode");
                            group.atAllAbility = getIntAttr(pullParser, "at_all_ability");
                            group.searchAbility = getIntAttr(pullParser, "search_ability");
                            group.isAutoName = getIntAttr(pullParser, "is_auto_name");
                            group.createTime = getLongAttr(pullParser, "create_time");
                            group.emailAbility = getIntAttr(pullParser, "email_ability");
                        }
                    }
                    if ("manager_set".equals(pullParser.getName()) && group != null) {
                        String ms = getStringAttr(pullParser, "managers");
                        memberIds = null;
                        if (StringUtils2.isNotBlank(ms)) {
                            memberIds = new ArrayList<Long>();
                            // Splits the comma-separated list and converts each piece with
                            // Long.valueOf, so "11,22" gives [11, 22].
                            String[] strs = ms.split(",");
                            for (String s : strs) {
                                memberIds.add(Long.valueOf(s));
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("group".equals(pullParser.getName()) && group != null) {
                        // Because groups are added at the end tag, a group left open by a parse
                        // error is not in the list.
                        groups.add(group);
                    }
                    if ("manager_set".equals(pullParser.getName()) && group != null) {
                        // Replaces the group's earlier memberIds, setting it to null when managers
                        // was blank.
                        group.memberIds = memberIds;
                    }
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("GroupBatchGetResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
