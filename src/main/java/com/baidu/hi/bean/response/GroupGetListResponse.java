/*
 * Reads the group list. A timestamp comes from the protocol fields. From the XML body,
 * comma-separated attribute strings are split into arrays and then joined by index into Group
 * objects. Live groups get an id, a chat type and a last active time; deleted groups get an id and
 * a chat type. Parsing runs only for a non-empty body; otherwise groups and deletedGroups stay
 * null. Pull-parser and IO errors are logged, but number-format and index errors leave the
 * constructor.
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

public class GroupGetListResponse
        extends BaseResponse {

    public final long timestamp;

    /**
     * Raw split results, kept between the tag pass and the pairing loops; each stays null when its
     * tag or attribute is absent or empty.
     */
    private String[] groupIds;

    private String[] chatTypes_;

    private String[] lastActiveTimes;

    private String[] deletedGroupIds;

    private String[] deletedChatTypes;

    public List<Group> groups;

    public List<Group> deletedGroups;

    public GroupGetListResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.timestamp = protocolResponse.getLong("timestamp");
        this.xml = protocolResponse.getXml();

        if (StringUtils2.isNotEmpty(xml)) {
            this.create();
        }
    }

    private void create() {
        // Both lists exist once create runs, so a body with no matching tags yields empty lists
        // rather than null.
        groups = new ArrayList<>();
        deletedGroups = new ArrayList<>();

        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("group_id".equals(parser.getName())) {
                            String groupId = this.getStringAttr(parser, "ids");

                            if (StringUtils2.isNotEmpty(groupId)) {
                                // If the tag repeats, the last non-empty ids attribute replaces
                                // the array.
                                groupIds = groupId.split(",");
                            }
                        }

                        if ("chat_type".equals(parser.getName())) {
                            String chatTypes = this.getStringAttr(parser, "chat_types");

                            if (StringUtils2.isNotEmpty(chatTypes)) {
                                chatTypes_ = chatTypes.split(",");
                            }
                        }

                        if ("msg_time".equals(parser.getName())) {
                            String lastActiveTime = this.getStringAttr(parser, "last_active_times");

                            if (StringUtils2.isNotEmpty(lastActiveTime)) {
                                lastActiveTimes = lastActiveTime.split(",");
                            }
                        }

                        if ("delete_group_id".equals(parser.getName())) {
                            String extendInfo = this.getStringAttr(parser, "ids");

                            if (StringUtils2.isNotEmpty(extendInfo)) {
                                deletedGroupIds = extendInfo.split(",");
                            }
                        }
                        if ("delete_chat_type".equals(parser.getName())) {
                            String deleteType = this.getStringAttr(parser, "chat_types");

                            if (StringUtils2.isNotEmpty(deleteType)) {
                                deletedChatTypes = deleteType.split(",");
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            // Arrays are combined only after the whole document is read, so tag order does not
            // matter. Entries pair by index: ids[i], chatTypes_[i] and lastActiveTimes[i] describe
            // one group; a missing active time leaves extraTime unset.
            if (this.groupIds != null) {
                // Example: ids "11,22", chat_types "1,2" and last_active_times "100" give group 11
                // of type 1 with extraTime 100, and group 22 of type 2 with extraTime left at its
                // default.
                int length = this.groupIds.length;
                for (int i = 0; i < length; i++) {
                    Group model = new Group();
                    // Long.parseLong rejects an empty piece, such as the middle of "11,,22"; that
                    // NumberFormatException is not among the caught types and leaves the
                    // constructor.
                    model.id = Long.parseLong(this.groupIds[i]);
                    // Each id needs a chat type at the same index, because chatTypes_ is indexed
                    // directly here. A missing or shorter chat type list throws at this point.
                    model.type = Integer.parseInt(this.chatTypes_[i]);
                    if (this.lastActiveTimes != null && i < this.lastActiveTimes.length) {
                        model.extraTime = Long.parseLong(this.lastActiveTimes[i]);
                    }
                    groups.add(model);
                }
            }

            if (deletedGroupIds != null) {
                // Example: deleted ids "5,6" with deleted chat_types "3" give group 5 of type 3,
                // and group 6 with its type left at the default, because the type lookup below is
                // bounds-checked.
                int length = deletedGroupIds.length;
                for (int i = 0; i < length; i++) {
                    Group model = new Group();
                    model.id = Long.parseLong(deletedGroupIds[i]);
                    if (deletedChatTypes != null && i < deletedChatTypes.length) {
                        model.type = Integer.parseInt(deletedChatTypes[i]);
                    }
                    deletedGroups.add(model);
                }
            }
        } catch (XmlPullParserException | IOException pullParserException) {
            // A parser error here happens before the pairing loops run, so both lists stay empty.
            LogUtil.e("GroupGetListResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
