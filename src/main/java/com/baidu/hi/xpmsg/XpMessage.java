package com.baidu.hi.xpmsg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * An app message (from an enterprise app or public account): a JSON object with
 * "content_type" ("text", "richmedia", "todo", "email"...), "content" (text, or JSON for the
 * structured kinds) and "display_msg" (the line shown in lists).
 */
public class XpMessage {
    private final String contentType;
    private final Object content;
    private final String displayMsg;

    public XpMessage(String body) {
        JSONObject json = null;
        try {
            json = JSON.parseObject(body);
        } catch (RuntimeException ignored) {
            // not JSON: the whole body is the text
        }
        if (json == null) {
            contentType = "text";
            content = body;
            displayMsg = body;
        } else {
            contentType = json.getString("content_type");
            Object c = json.get("content");
            content = c instanceof String || c == null ? c : JSON.toJSONString(c);
            displayMsg = json.getString("display_msg");
        }
    }

    public String getContentType() {
        return contentType;
    }

    /** The content as text (structured content as its JSON text). */
    public Object getContent() {
        return content;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }
}
