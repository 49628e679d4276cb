/*
 * Reads batched circle message settings, turning each group tag into a Group that holds only its
 * id and scheme, added in document order. The list is final and never null, and stays empty when
 * the XML is null or has no group tags. A parse or IO error is logged, and the groups read before
 * it are kept.
 */
package com.baidu.hi.bean.response;

import android.util.Xml;

import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 批量获得圈子消息设置
 *
 */
public class GroupBatchGetMsgSchemeResponse extends BaseResponse {

    public final List<Group> groups = new ArrayList<Group>();

    public GroupBatchGetMsgSchemeResponse(BaseResponse response) {
        super(response);
        xml = response.getXml();
        if (xml != null) {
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
                case XmlPullParser.START_TAG:
                    if ("group".equals(pullParser.getName())) {
                        Group group = new Group();
                        group.id = getLongAttr(pullParser, "id");
                        group.scheme = getIntAttr(pullParser, "scheme", 0);
                        // Groups are added at their start tag, so a group is kept even if parsing
                        // fails later inside it.
                        groups.add(group);
                    }
                    break;
                }
                eventType = pullParser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("GroupBatchGetMsgSchemeResponse", "", e);
        } finally {
            IoUtils.closeQuietly(stringReader);
        }
    }
}
