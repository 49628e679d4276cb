package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine3;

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

    /** Reads the shared to-do back from its card record (hi-rm-3): its title, also shown as the summary. */
    public static ShareTodoEntity fromMessageRecord(MsgEngine record) {
        ShareTodoEntity entity = new ShareTodoEntity();
        if (record instanceof RichMediaMsgEngine3 && ((RichMediaMsgEngine3) record).getTitle() != null) {
            entity.title = ((RichMediaMsgEngine3) record).getTitle().getName();
            entity.summaryText = entity.title;
        }
        return entity;
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + TextUtils.htmlEncode(value) + "\"";
    }
}
