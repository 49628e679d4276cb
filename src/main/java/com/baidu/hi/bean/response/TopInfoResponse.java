/*
 * Fills a ChatTopStatus by scanning the body with a regex for the chat_id, chat_type, is_top and
 * time attributes, taking each wherever it appears instead of parsing the XML.
 */
package com.baidu.hi.bean.response;

import com.baidu.hi.entity.ChatTopStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * user:set_time: a conversation pinned or unpinned on another device (the top tag).
 */
public class TopInfoResponse extends BaseResponse {

    private static final Pattern ATTR = Pattern.compile("(chat_id|chat_type|is_top|time)=\"(\\d*)\"");

    public final ChatTopStatus topInfo = new ChatTopStatus();

    public TopInfoResponse(BaseResponse response) {
        super(response);
        if (xml == null) {
            return;
        }
        Matcher m = ATTR.matcher(xml);
        while (m.find()) {
            // An empty value such as is_top="" counts as 0. A later match of the same name
            // overwrites the earlier one.
            long value = m.group(2).isEmpty() ? 0 : Long.parseLong(m.group(2));
            switch (m.group(1)) {
                case "chat_id":
                    topInfo.chatId = value;
                    break;
                case "chat_type":
                    topInfo.chatType = (int) value;
                    break;
                case "is_top":
                    topInfo.setIsTop((int) value);
                    break;
                // Only time reaches this branch, since the pattern matches just four names.
                default:
                    topInfo.setTopTime(value);
                    break;
            }
        }
    }
}
