/*
 * Reads the app a rich-media message comes from: after the inherited TitleItem parse accepts the
 * tag, name sets the shown name and app_id the app id.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 发消息的应用 (名字与应用 id).
 */
public class ContentItem extends TitleItem {
    private long appId;

    public ContentItem(String id) {
        super(id);
    }

    public long getAppId() {
        return appId;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        if (super.parse(parser) == null) {
            return null;
        }
        setName(parser.getAttributeValue(null, "name"));
        // A missing or non-numeric app_id leaves appId at 0.
        appId = FuncInfoItem.number(parser, "app_id", 0);
        return this;
    }

    @Override
    public String toString() {
        return "ContentItem{id='" + getId() + "', name='" + getName() + "', app=" + appId + "}";
    }
}
