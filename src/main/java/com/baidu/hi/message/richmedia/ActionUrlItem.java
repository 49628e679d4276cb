/*
 * Reads a clickable four-part entry from the attributes of one tag: c is the content, text and url
 * make the shown link, and action or url make what a tap opens. Engines and ActionBar swap these
 * parsed items in for id placeholders.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 富媒体消息样式: 4要素项 (文字 c, 点击的动作 action, 链接文本 text 与链接 url).
 */
public class ActionUrlItem extends BaseItem {
    private String content;
    private LinkInfo action;
    private LinkInfo linkInfo;

    public ActionUrlItem(String id) {
        super(id);
    }

    public String getContent() {
        return content;
    }

    /** 点击时打开的地址, 没有动作时为 null. */
    public LinkInfo getAction() {
        return action;
    }

    public LinkInfo getLinkInfo() {
        return linkInfo;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        // A null from the inherited parse rejects the tag and leaves every field unset.
        if (super.parse(parser) == null) {
            return null;
        }
        content = parser.getAttributeValue(null, "c");
        String text = parser.getAttributeValue(null, "text");
        String url = parser.getAttributeValue(null, "url");
        String act = parser.getAttributeValue(null, "action");
        // The link text falls back to c, e.g. c="Open" with no text attribute gives link text
        // "Open".
        linkInfo = new LinkInfo(text != null ? text : content, url);
        // An explicit action wins over url; with neither attribute the action stays null, which
        // removeInvalidItems and dispatchTo treat as not clickable.
        if (act != null || url != null) {
            action = new LinkInfo(content, act != null ? act : url);
        }
        return this;
    }

    @Override
    public String toString() {
        return "ActionUrlItem{id='" + getId() + "', c='" + content + "', url='"
                + (linkInfo == null ? null : linkInfo.url) + "'}";
    }

    /** 链接: 显示的文字与地址. */
    public static class LinkInfo {
        public final String text;
        public final String url;

        public LinkInfo(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }
}
