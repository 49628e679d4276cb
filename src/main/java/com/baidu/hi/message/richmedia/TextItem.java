/*
 * Parses a link-text record from the current XML element: the base parse runs first, and only when
 * it yields a result is the text attribute read and kept as is.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 链接文本项 (link 节点), 文本原样显示.
 */
public class TextItem extends ItemRecord {
    private String text;

    public TextItem(String id) {
        super(id);
    }

    public String getText() {
        return text;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        if (super.parse(parser) == null) {
            return null;
        }
        // XmlPullParser.getAttributeValue returns null when the attribute is absent, so text may
        // stay null after a successful parse.
        text = parser.getAttributeValue(null, "text");
        return this;
    }
}
