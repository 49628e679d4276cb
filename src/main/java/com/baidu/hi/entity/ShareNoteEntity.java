package com.baidu.hi.entity;

import android.text.TextUtils;

/**
 * A shared note: its id, title and the summary shown for it.
 */
public class ShareNoteEntity {

    public String noteId;
    public String title;
    public String summaryText;

    public String getSummaryText() {
        return summaryText;
    }

    /** The message body: one &lt;note .../&gt; element. */
    public String toXml() {
        return "<note" + attr("noteId", noteId) + attr("title", title) + attr("summaryText", summaryText) + "/>";
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + TextUtils.htmlEncode(value) + "\"";
    }
}
