package com.baidu.hi.entity;

import android.text.TextUtils;

/**
 * A shared to-do: its task id, title and the summary shown for it.
 */
public class ShareTodoEntity {

    public String taskId;
    public String title;
    public String summaryText;

    public String getSummaryText() {
        return summaryText;
    }

    /** The message body: one &lt;todo .../&gt; element. */
    public String toXml() {
        return "<todo" + attr("taskId", taskId) + attr("title", title) + attr("summaryText", summaryText) + "/>";
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + TextUtils.htmlEncode(value) + "\"";
    }
}
