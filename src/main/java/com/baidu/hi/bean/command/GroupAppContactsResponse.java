/*
 * Turns a generic response into a list of GroupApp entries plus the last_query_time value. The
 * constructor copies the xml from the wrapped response, reads last_query_time, and then runs
 * create. create walks the XML with a pull parser and builds one GroupApp from the attributes of
 * each group_app start tag, in document order. Other tags are skipped, and a parse error stops the
 * walk while keeping the entries read so far.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class GroupAppContactsResponse extends BaseResponse {

    private long lastQueryTime;
    private List<GroupApp> list;

    /**
     * xml must be set before create() runs, because create() parses it.
     */
    public GroupAppContactsResponse(final BaseResponse response) {
        super(response);
        xml = response.getXml();
        // The value is read from the wrapped response passed in, not from this object's own
        // parameters.
        lastQueryTime = response.getLong("last_query_time");
        LogUtil.d("GroupAppContactsResponse","last_query_time: " + lastQueryTime);
        // If xml is null, the list stays null rather than empty, so callers of getList() must
        // handle null.
        if (xml != null) {
            list = new ArrayList<>();
            create();
        }
    }

    /**
     * Appends to list, which the constructor must create first; calling this while list is null
     * would fail on the first group_app.
     */
    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            LogUtil.d("GroupAppContactsResponse", parser.getInputEncoding());
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Tags are matched by name at any depth, so nested group_app elements are
                        // collected as well.
                        if (parser.getName().equals("group_app")) {
                            GroupApp groupApp = new GroupApp();
                            groupApp.setAgent_id(getIntAttr(parser, "agent_id"));
                            groupApp.setGid(getLongAttr(parser, "gid"));
                            groupApp.setLastUpdate(getLongAttr(parser, "last_update"));
                            groupApp.setLastRead(getLongAttr(parser, "last_read"));
                            groupApp.setUnreadCount(getIntAttr(parser, "unread_count"));
                            groupApp.setGroupContactLastRead(getLongAttr(parser, "groupcontact_last_read"));
                            groupApp.setGroupContactUnreadCount(getIntAttr(parser, "groupcontact_unread_count"));
                            groupApp.setName(getStringAttr(parser, "name"));
                            groupApp.setLogo(getStringAttr(parser, "logo"));
                            groupApp.setDomain(getStringAttr(parser, "domain"));
                            groupApp.setGroup_frame_url(getStringAttr(parser, "group_frame_url"));
                            groupApp.setStatus(getIntAttr(parser, "status"));
                            groupApp.setDefault_entry(getIntAttr(parser, "default_entry"));
                            list.add(groupApp);
                        }
                        break;
                    default:
                        break;
                }
                // Advancing at the end of every pass, including for ignored events, is what lets
                // the loop reach END_DOCUMENT. Without this step the loop would keep seeing the
                // same event.
                event = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether parsing succeeded or not.
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Returns the field itself, so changes a caller makes affect this response's list.
     */
    public List<GroupApp> getList() {
        return list;
    }

    public long getLastQueryTime() {
        return lastQueryTime;
    }
}
