/*
 * Reads group info. Gid, chat type and imid come from the protocol fields, while the remark, two
 * scheme numbers and a member map come from the XML body. create makes one pull-parser pass: group
 * attributes are read only when present, and member elements go into the map keyed by imid. Any
 * exception stops the pass and is logged, keeping the values read before it.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

//群信息查询
public class GroupGetInfoResponse extends BaseResponse {

    private static final String TAG = null;

    /**
     * Maps each member's imid string to its monicker attribute; null when no members tag was seen.
     */
    public HashMap<String, String> members;

    public final long gid;

    public final int chatType;

    private final long imid;

    /**
     * -1 means no scheme attribute was seen; the same holds for newVersionScheme.
     */
    public int scheme = -1;

    public int newVersionScheme = -1;

    public String remark;

    public GroupGetInfoResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
        this.gid = protocolResponse.getLong("gid");
        this.chatType = protocolResponse.getInt("chat_type");
        this.imid = protocolResponse.getLong("imid");
        if (null != this.xml) {
            this.create();
        }
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("group".equals(parser.getName())
                                && parser.getAttributeValue(null, "remark") != null) {
                            remark = parser.getAttributeValue(null, "remark");
                        }
                        if ("group".equals(parser.getName())
                                && parser.getAttributeValue(null, "scheme") != null) {
                            // A non-numeric value throws NumberFormatException, caught below,
                            // which also stops the reading of any later attributes and members.
                            scheme = Integer.parseInt(parser.getAttributeValue(null, "scheme"));
                        }
                        if ("group".equals(parser.getName())
                                && parser.getAttributeValue(null, "new_version_scheme") != null) {
                            newVersionScheme = Integer.parseInt(parser.getAttributeValue(null, "new_version_scheme"));
                        }
                        if ("members".equals(parser.getName())) {
                            // Each members tag starts a new map, so entries from an earlier
                            // members element are dropped.
                            members = new HashMap<>();
                        }
                        if ("member".equals(parser.getName())) {
                            // A duplicate imid overwrites the earlier monicker, since the map
                            // holds one entry per key.
                            String member = parser.getAttributeValue(null, "imid");
                            String moniker = parser.getAttributeValue(null, "monicker");
                            //添加到群成员列表
                            members.put(member, moniker);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
