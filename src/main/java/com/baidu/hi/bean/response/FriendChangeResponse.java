package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Contact2;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * friend:friend_change notify: friends whose relation changed (friend tags: imid, team, remark,
 * type of the change, 2 a deletion, status "2" puts the id on the blocked list of the record table,
 * "1" takes it off and drops its conversation) and teams that changed (team tags).
 */
public class FriendChangeResponse extends BaseResponse {

    /** NotificationLogic drops the deleted friends from this list while it walks it. */
    public final List<Contact2> friends = new CopyOnWriteArrayList<>();

    /** Change type per friend imid. */
    public final Map<Long, Integer> changeTypes = new HashMap<>();

    /** Status per friend imid (as text): "2" on the blocked list, "1" off it. */
    public final Map<String, String> friendStatus = new HashMap<>();

    /** Ids of the teams that changed. */
    public final List<Integer> teamChanges = new ArrayList<>();

    public FriendChangeResponse(BaseResponse response) {
        super(response);
        if (xml == null || xml.isEmpty()) {
            return;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("friend".equals(parser.getName())) {
                    Contact2 friend = new Contact2();
                    friend.imId = getLongAttr(parser, "imid");
                    friend.teamId = getIntAttr(parser, "team");
                    friend.remark = getStringAttr(parser, "remark");
                    friends.add(friend);
                    if (getStringAttr(parser, "type") != null) {
                        changeTypes.put(friend.imId, getIntAttr(parser, "type"));
                    }
                    String status = getStringAttr(parser, "status");
                    if (status != null) {
                        friendStatus.put(String.valueOf(friend.imId), status);
                    }
                } else if ("team".equals(parser.getName())) {
                    teamChanges.add(getIntAttr(parser, "tid"));
                }
            }
        } catch (Exception e) {
            LogUtil.e("FriendChangeResponse", "parse", e);
        }
    }
}
