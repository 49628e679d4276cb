/*
 * Holds one text entry read from a tag's attributes: c, en and url, set only when the inherited
 * parse accepts the tag. It replaces ItemRecord placeholders of the same id in the engines.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 文本项 (c 为文本, en 为英文文本, url 为可点的地址).
 */
public class ItemRecord extends BaseItem {
    private String content;
    private String english;
    private String url;

    /**
     * Has no id; MessageBodyBuilder makes these for text, phone and summary tags and parses them
     * only when the tag has an id.
     */
    public ItemRecord() {
    }

    public ItemRecord(String id) {
        super(id);
    }

    public String getContent() {
        return content;
    }

    public String getEnglish() {
        return english;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        if (super.parse(parser) == null) {
            return null;
        }
        content = parser.getAttributeValue(null, "c");
        english = parser.getAttributeValue(null, "en");
        url = parser.getAttributeValue(null, "url");
        return this;
    }

    @Override
    public String toString() {
        return "ItemRecord{id='" + getId() + "', c='" + content + "', url='" + url + "'}";
    }
}
