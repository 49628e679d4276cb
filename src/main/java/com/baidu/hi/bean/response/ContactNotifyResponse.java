/*
 * Parses a contact:notify body in one pass of a pull parser, building a model for the last user
 * tag, a model for the last contact tag, and a DeviceInfo for each device tag. For user and
 * contact tags, every attribute other than imid counts as changed, and its raw text is copied into
 * the model's change values, so a field the notice leaves out is not marked changed. Parse errors
 * are logged and keep whatever was read before them.
 */
package com.baidu.hi.bean.response;

import android.content.ContentValues;
import android.util.Xml;

import com.baidu.hi.db.model.FriendModel;
import com.baidu.hi.db.model.UserInfoModel;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * contact:notify: a change of the user's own profile (user tag), of a friend (contact tag:
 * status, nickname, signature, open_level) or of the user's other signed-in devices (device
 * tags). The models carry the new values and the names of the fields that changed.
 */
public class ContactNotifyResponse extends BaseResponse {

    public UserInfoModel userInfo;

    public FriendModel friend;

    /**
     * Final and filled in tag order; it stays empty when the notice names no device.
     */
    public final List<DeviceInfo> deviceInfos = new ArrayList<>();

    /** The friend's new open level, -1 when unchanged. */
    public int openLevel = -1;

    public ContactNotifyResponse(BaseResponse response) {
        super(response);
        // With no body, userInfo and friend stay null and deviceInfos stays empty.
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
                // Collected for every start tag, device tags too, though only the user and contact
                // branches use it; for example, <contact imid="5" status="1"/> gives just status.
                List<String> changes = new ArrayList<>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (!"imid".equals(parser.getAttributeName(i))) {
                        changes.add(parser.getAttributeName(i));
                    }
                }
                switch (parser.getName()) {
                    case "user": {
                        UserInfo2 user = new UserInfo2();
                        user.imid = getLongAttr(parser, "imid");
                        user.nickname = getStringAttr(parser, "nickname");
                        user.signature = getStringAttr(parser, "signature");
                        user.status = getIntAttr(parser, "status");
                        // tmsg_policy defaults to -1 when absent, unlike the other int fields
                        // here, which default to 0.
                        user.tmsgPolicy = getIntAttr(parser, "tmsg_policy", -1);
                        userInfo = new UserInfoModel(user);
                        putChanges(userInfo.getChanges(), parser, changes);
                        break;
                    }
                    case "contact": {
                        Contact2 contact = new Contact2();
                        contact.imId = getLongAttr(parser, "imid");
                        contact.nickname = getStringAttr(parser, "nickname");
                        contact.signature = getStringAttr(parser, "signature");
                        contact.status = getIntAttr(parser, "status");
                        // Any status above 0 counts as online; a missing status reads as 0, which
                        // is offline.
                        contact.online = contact.status > 0;
                        // A later contact tag without open_level sets this back to -1.
                        openLevel = getIntAttr(parser, "open_level", -1);
                        friend = new FriendModel(contact);
                        putChanges(friend.getChanges(), parser, changes);
                        break;
                    }
                    case "device": {
                        DeviceInfo device = new DeviceInfo();
                        device.platform = getIntAttr(parser, "platform");
                        device.device = getStringAttr(parser, "device");
                        device.time = getLongAttr(parser, "time");
                        device.status = getIntAttr(parser, "status");
                        deviceInfos.add(device);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            LogUtil.e("ContactNotifyResponse", "parse", e);
        }
    }

    /** The notice's value of each changed attribute, under the attribute's name. */
    private static void putChanges(ContentValues values, XmlPullParser parser, List<String> changes) {
        for (String name : changes) {
            // Values are stored as the attribute's text, not converted to numbers, so status
            // arrives as "1" rather than 1.
            values.put(name, parser.getAttributeValue(null, name));
        }
    }
}
