package com.baidu.hi.entity;

import com.baidu.hi.utils.ClipboardUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media part of a message that is not plain text, e.g. a like (also a like that sends lucky
 * money): who sent it, its words and picture. The message body holds one &lt;extra .../&gt;
 * element.
 */
public class ExtraItem {

    public boolean like;
    public boolean likeLuckyMoney;
    public String message;
    public long senderId;
    public String senderName;
    public String imageUrl;
    public long uid;
    public String nickname;
    public String headImage;

    public boolean isLike() {
        return like;
    }

    public boolean isLikeLuckyMoney() {
        return likeLuckyMoney;
    }

    /** Reads an &lt;extra .../&gt; body; null when the body holds none. */
    public static ExtraItem parse(String msgBody) {
        if (msgBody == null || !msgBody.contains("<extra")) {
            return null;
        }
        ExtraItem item = new ExtraItem();
        String type = attr(msgBody, "type");
        item.like = "like".equals(type) || "like_lucky_money".equals(type);
        item.likeLuckyMoney = "like_lucky_money".equals(type);
        item.message = attr(msgBody, "message");
        item.senderId = number(attr(msgBody, "sender_id"));
        item.senderName = attr(msgBody, "sender_name");
        item.imageUrl = attr(msgBody, "image_url");
        item.uid = number(attr(msgBody, "uid"));
        item.nickname = attr(msgBody, "nickname");
        item.headImage = attr(msgBody, "head_image");
        return item;
    }

    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? ClipboardUtil.unescapeXml(m.group(1)) : null;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
