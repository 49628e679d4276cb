/*
 * Turns the XML body of a base response into a list of Team entries, one for each team start tag,
 * in document order. The constructor copies the XML and log id, creates the list only when XML is
 * present, and then runs create, which walks the pull parser and fills in each team's id, name and
 * counts. Named teams get a sort flag and a pinyin display name, while a team with an empty name
 * gets the localized default team name instead. A parse or IO error is logged, and any teams read
 * before it stay in the list.
 */
package com.baidu.hi.bean.response;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.entity.Team;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.kx.util.UtilPinyin;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 获取组信息Response类
 *
 */
public class FriendGetTeamResponse extends BaseResponse {

    /**
     * Null when the base response carries no XML; otherwise holds the parsed teams, which may be
     * an empty list.
     */
    public List<Team> teamList;

    @Override
    public String toString() {
        return "FriendGetTeamResponse [teamList="
                + (teamList == null ? null : teamList.toString()) + "]";
    }

    public FriendGetTeamResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        this.setLogId(response.getLogId());
        // create appends to teamList, so the list must exist before create runs.
        if (xml != null) {
            teamList = new ArrayList<Team>();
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
                case XmlPullParser.START_TAG: {
                    if ("team".equals(pullParser.getName())) {
                        Team team = new Team();
                        team.teamId = getIntAttr(pullParser, "tid");
                        team.teamName = pullParser.getAttributeValue(null, "name");
                        team.onlineCount = getIntAttr(pullParser, "online");
                        team.totalCount = getIntAttr(pullParser, "total");

                        // 如果默认组为空的处理
                        if (StringUtils2.isNotEmpty(team.teamName)) {
                            // A name whose first character isLetter accepts gets sortFlag 0, and
                            // any other first character gets 1.
                            if (ToastUtil.isLetter(team.teamName.charAt(0))) {
                                team.sortFlag = 0;
                            } else {
                                team.sortFlag = 1;
                            }
                            String pyName = UtilPinyin.toPinyin(team.teamName);
                            team.displayName = pyName;
                        } else {
                            // Only teamName is replaced here, so sortFlag and displayName are
                            // never set for a default-named team.
                            Context context = HiApplication.context;
                            Resources resources = context.getResources();
                            team.teamName = resources.getString(R.string.default_team_name);
                        }
                        teamList.add(team);
                    }
                    break;
                }
                default:
                    break;
                }
                // Advancing at the end of the body also steps past the initial START_DOCUMENT
                // event, and the loop stops at END_DOCUMENT.
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("FriendGetTeamResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
