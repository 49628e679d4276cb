package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Only a null body skips parsing. An empty string is still handed to the parser.
 */
public class GroupGetMemberResponse
        extends BaseResponse {

    /**
     * 获取群成员
     */
    public final List<GroupMember> members = new ArrayList<>();

    public GroupGetMemberResponse(BaseResponse protocolResponse) {
        super(protocolResponse);

        this.body = protocolResponse.getBody();

        if (null != this.body) {
            this.create();
        }
    }

    private void create() {
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(body);

        try {
            parser.setInput(reader);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("member".equals(parser.getName())) {
                            GroupMember member = new GroupMember();
                            // id holds the imid attribute and remark holds the monicker attribute.
                            member.id = this.readLong(parser, "imid");
                            member.remark = this.readString(parser, "monicker");
                            members.add(member);
                            // Logs one line per member, which is as many lines as there are
                            // members.
                            LogUtil.i("GroupGetMemberResponse", "memberID: " + member.id + "moniker:" + member.remark);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException pullParserException) {
            LogUtil.e("GroupGetMemberResponse", "", pullParserException);
        } finally {
            IoUtils.closeQuietly(reader);
        }
    }
}
