package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.message.richmedia.MsgEngine;
import com.baidu.hi.message.richmedia.RichMediaMsgEngine3;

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

    /** Reads the shared note back from its card record (hi-rm-3): its title, also shown as the summary. */
    public static ShareNoteEntity fromMessageRecord(MsgEngine record) {
        ShareNoteEntity entity = new ShareNoteEntity();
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
