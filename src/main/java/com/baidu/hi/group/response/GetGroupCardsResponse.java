/*
 * Copies the base response, reads the page's timestamp and the group id, then pull-parses the xml.
 * Every card start tag becomes a GroupCard stamped with that group id. A parse or I/O error is
 * logged and the cards read before it stay in the list.
 */
package com.baidu.hi.group.response;

import android.util.Xml;

import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.group.cache.GroupCard;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer of hchat:get_card: one page of a group's member cards
 * (&lt;cards&gt;&lt;card imid name remark/&gt;...&lt;/cards&gt;) and the version of the group's cards.
 * Code 200 is the last page, 210 means more pages follow.
 */
public class GetGroupCardsResponse extends BaseResponse {

    public final long timestamp;

    public final List<GroupCard> list = new ArrayList<>();

    public GetGroupCardsResponse(BaseResponse response) {
        super(response);
        timestamp = response.getLong("timestamp");
        long gid = response.getLong("gid");
        // With no xml the list stays empty and the constructor returns early.
        xml = response.getXml();
        if (xml == null) {
            return;
        }
        XmlPullParser parser = Xml.newPullParser();
        StringReader reader = new StringReader(xml);
        try {
            parser.setInput(reader);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Attributes are read while the parser sits on the card's start tag; all other
                // tags and text are skipped.
                if (event == XmlPullParser.START_TAG && "card".equals(parser.getName())) {
                    GroupCard card = new GroupCard();
                    card.gid = gid;
                    card.uid = getLongAttr(parser, "imid");
                    card.name = getStringAttr(parser, "name");
                    card.remark = getStringAttr(parser, "remark");
                    list.add(card);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            LogUtil.e("GetGroupCardsResponse", "", e);
        } finally {
            // The reader is closed on success and on error alike.
            IoUtils.closeQuietly(reader);
        }
    }
}
