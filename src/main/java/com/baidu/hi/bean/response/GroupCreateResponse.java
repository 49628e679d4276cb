/*
 * Builds the result of creating a group. The name and gid come from the protocol fields, and
 * members is filled from the member elements of the XML body. Parsing runs only when a body is
 * present and the inherited code is 200 or 230; otherwise members stays empty. Any exception
 * during parsing is logged and ends the pass, keeping the members read so far.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

//创建群信息
public class GroupCreateResponse
        extends BaseResponse {

    public final String name;

    private final long gid;

    public final List<GroupMember> members = new ArrayList<>();

    public GroupCreateResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.xml = protocolResponse.getXml();
        this.name = protocolResponse.getString("name");
        this.gid = protocolResponse.getLong("gid");

        if (this.xml != null) {
            this.create();
        }
    }

    private void create() {
        // Only these two codes have their body parsed; any other code leaves members empty even
        // when XML is present.
        if ((code == 230) || (code == 200)) {
            XmlPullParser parser = Xml.newPullParser();
            StringReader reader = new StringReader(xml);

            try {
                parser.setInput(reader);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("member".equals(parser.getName())) {
                                GroupMember groupMember = new GroupMember();
                                // The member's imid goes into orderTag and its lid into pinyin.
                                groupMember.orderTag = this.getLongAttr(parser, "imid");
                                groupMember.pinyin = this.getStringAttr(parser, "lid");
                                members.add(groupMember);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                LogUtil.e("GroupCreateResponse", "", e);
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
    }

    public long getGid() {
        return gid;
    }
}
