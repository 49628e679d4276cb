/*
 * Turns the conversation tags of a body into Conversation objects; the notify keeps every tag,
 * while ClearConversationResponse calls the same parser with failedOnly to keep only the
 * conversations that were not cleared.
 */
package com.baidu.hi.bean.response;

import android.text.TextUtils;
import android.util.Xml;

import com.baidu.hi.entity.Conversation;
import com.baidu.hi.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * msg:clear_conversation_notify: conversations cleared on another device of the user.
 */
public class ClearConversationNotifyResponse extends BaseResponse {

    public final List<Conversation> conversations;

    public ClearConversationNotifyResponse(BaseResponse response) {
        super(response);
        conversations = parseConversations(xml, false);
    }

    /**
     * One Conversation per conversation tag (type, chat_id, s_basemsgid: the newest message key cleared);
     * with failedOnly, the tags whose result is 0 (cleared) are left out.
     */
    static List<Conversation> parseConversations(String xml, boolean failedOnly) {
        List<Conversation> result = new ArrayList<>();
        // A null or empty body gives an empty list, never null.
        if (TextUtils.isEmpty(xml)) {
            return result;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // With failedOnly, result="0" drops a tag, but a missing result attribute keeps
                // it; for example, tags with result 0 and 1 yield one Conversation, for the
                // second.
                if (event == XmlPullParser.START_TAG && "conversation".equals(parser.getName())
                        && !(failedOnly && "0".equals(parser.getAttributeValue(null, "result")))) {
                    Conversation c = new Conversation();
                    // Absent or non-numeric attributes become 0 through the attribute helpers.
                    c.setMsgType(getIntAttr(parser, "type"));
                    c.setTargetUid(getLongAttr(parser, "chat_id"));
                    c.setMsgKeyOne(getLongAttr(parser, "s_basemsgid"));
                    result.add(c);
                }
            }
        } catch (Exception e) {
            // On a parse error, the conversations read so far are returned.
            LogUtil.e("ClearConversationNotifyResponse", "parse", e);
        }
        return result;
    }
}
