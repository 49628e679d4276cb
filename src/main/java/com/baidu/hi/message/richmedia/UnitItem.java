/*
 * Parses a layout unit the client cannot render, keeping only its tips text; the base parse must
 * succeed first, otherwise the whole unit is dropped as null.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * hi-rm-2 里本端不能排版的单元: 只显示它的提示文字.
 */
public class UnitItem extends BaseItem {
    private String tips;

    public UnitItem(String id) {
        super(id);
    }

    public String getTips() {
        return tips;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        if (super.parse(parser) == null) {
            return null;
        }
        // A missing tips attribute leaves tips null, since getAttributeValue returns null for it.
        tips = parser.getAttributeValue(null, "tips");
        return this;
    }
}
