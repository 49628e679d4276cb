/*
 * Reads a func_info entry from one tag's attributes: the shown and English names, then type_id,
 * sub_type, app_id and class as numbers through number, each with a default. MessageBodyBuilder
 * makes the first parsed one the message header.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 功能信息项 (消息来自哪个应用, 哪一类).
 */
public class FuncInfoItem extends TitleItem {
    private int typeId;
    /**
     * Stays -1 when sub_type is absent, which keeps an absent sub_type apart from 0.
     */
    private long subType = -1;
    private long appId;
    private long msgClassType;
    private String englishName;

    public FuncInfoItem(String id) {
        super(id);
    }

    public int getTypeId() {
        return typeId;
    }

    public long getSubType() {
        return subType;
    }

    public long getAppId() {
        return appId;
    }

    public long getMsgClassType() {
        return msgClassType;
    }

    public String getEnglishName() {
        return englishName;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        if (super.parse(parser) == null) {
            return null;
        }
        setName(parser.getAttributeValue(null, "name"));
        englishName = parser.getAttributeValue(null, "en_name");
        // The long is narrowed to int, so a type_id above Integer.MAX_VALUE keeps only its low 32
        // bits.
        typeId = (int) number(parser, "type_id", 0);
        subType = number(parser, "sub_type", -1);
        appId = number(parser, "app_id", 0);
        msgClassType = number(parser, "class", 0);
        return this;
    }

    static long number(XmlPullParser parser, String name, long def) {
        // Long.parseLong throws NumberFormatException both for a missing attribute (null) and for
        // text such as "abc", so either gives def.
        try {
            return Long.parseLong(parser.getAttributeValue(null, name));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String toString() {
        return "FuncInfoItem{id='" + getId() + "', name='" + getName() + "', type=" + typeId + ", sub=" + subType
                + ", app=" + appId + "}";
    }
}
