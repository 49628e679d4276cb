/*
 * Models one row of a rich-media layout as a label plus a list of text records, with a platform
 * value that setPlatform parses from a string and resets to -1 whenever the string is not a valid
 * integer.
 */
package com.baidu.hi.message.richmedia;

import java.util.List;

/**
 * hi-rm-3 的一行: 标签和若干文本, platform 为显示的平台位 (-1 为全部).
 */
public class RowItem {
    private LabelItem label;
    private List<ItemRecord> texts;
    private int platform = -1;

    public LabelItem getLabel() {
        return label;
    }

    public void setLabel(LabelItem label) {
        this.label = label;
    }

    public List<ItemRecord> getTexts() {
        return texts;
    }

    public void setTexts(List<ItemRecord> texts) {
        this.texts = texts;
    }

    public int getPlatform() {
        return platform;
    }

    /** 平台位, 缺省或不是数字时为 -1. */
    public void setPlatform(String platform) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric or
            // out-of-range text, so a missing attribute also ends at -1 rather than failing.
            this.platform = Integer.parseInt(platform);
        } catch (NumberFormatException e) {
            this.platform = -1;
        }
    }
}
