package com.baidu.hi.email.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new-mail notice as the IM server pushes it: JSON with "subject" and "from".
 */
public class EmailMsgNotify {
    private final String subject;
    private final String from;

    private EmailMsgNotify(String subject, String from) {
        this.subject = subject;
        this.from = from;
    }

    /**
     * Null when the text is not such a notice.
     */
    public static EmailMsgNotify fromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new EmailMsgNotify(o.optString("subject", ""), o.optString("from", ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public String getSubject() {
        return subject;
    }

    /**
     * The line shown for the notice: "[Email] subject", with the sender first when withSender.
     */
    public static String buildDisplayMsg(String json, boolean withSender) {
        EmailMsgNotify notify = fromJson(json);
        if (notify == null) {
            return null;
        }
        return (withSender && !notify.from.isEmpty() ? notify.from + ": " : "") + "[Email] " + notify.subject;
    }

    public static String getNotifyContent(String json, boolean withSender) {
        return buildDisplayMsg(json, withSender);
    }
}
