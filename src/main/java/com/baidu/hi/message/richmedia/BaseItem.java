/*
 * Base of the rich-media items: holds the id that engines use to match id-only placeholders with
 * their fully parsed replacements.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 信息项的基类.
 */
public class BaseItem {
    private String id; // item id.

    BaseItem() {
    }

    public BaseItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public BaseItem parse(XmlPullParser parser){
        if (parser == null) {
            return null;
        }

        // Overwrites any id given to the constructor, and a missing attribute leaves the id null.
        id = parser.getAttributeValue(null, "id");
        return this;
    }
}
