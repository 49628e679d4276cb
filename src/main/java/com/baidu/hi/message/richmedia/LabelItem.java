/*
 * Label item: after the base reads the id, parse copies the content text and its English form from
 * the c and en attributes, and the two getters return them.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 消息label描述项.
 */
public class LabelItem extends BaseItem {
    private String mContent;
    private String english;

    public LabelItem() {
    }

    public LabelItem(String id) {
        super(id);
    }

    public String getContent() {
        return mContent;
    }

    public String getEnglish(){
        return english;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        // Stops with null when the base got no parser, so content and English stay unset.
        if (super.parse(parser) == null) {
            return null;
        }

        mContent = parser.getAttributeValue(null, "c");
        english = parser.getAttributeValue(null, "en");
        return this;
    }

    @Override
    public String toString() {
        return "LabelItem{" +
                "mContent='" + mContent + '\'' +
                ", mEn='" + english + '\'' +
                '}';
    }
}
