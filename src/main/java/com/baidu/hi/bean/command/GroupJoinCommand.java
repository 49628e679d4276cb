/*
 * Builds a join-group request. gid and the four invite-code strings are sent as parameters, and a
 * join_group element carries a seconds timestamp and the request note.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GroupJoinCommand extends BaseGroupCommand {

    // --- 邀请码 ---
    private final String url;
    private final String time;
    private final String period;
    private final String code;

    // --- 申请入群的留言 ---
    private final String requestNote;

    // --- 要加入的群id ---
    private final long gid;

    public GroupJoinCommand(long gid, String requestNote, String url, String time,
            String period, String code) {
        super("join", "1.0");
        this.url = url;
        this.time = time;
        this.period = period;
        this.code = code;
        this.gid = gid;
        this.requestNote = requestNote;
        // addParams reads gid and the invite fields, so it runs last, after every field is set;
        // unlike the create and transfer commands, the v_ values are passed without an emptiness
        // check.
        this.addParams();
    }

    private void addParams() {
        addParam("gid", String.valueOf(gid));
        addParam("v_url", url);
        addParam("v_time", time);
        addParam("v_period", period);
        addParam("v_code", code);
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "join_group");
            // The first ten digits of a thirteen-digit millisecond clock are its value in whole
            // seconds, e.g. 1700000000123 becomes "1700000000".
            serializer.attribute(null, "time", String.valueOf(System.currentTimeMillis()).substring(0, 10));
            // A null or blank note is sent as an empty request_note, so the attribute is always
            // present.
            if (StringUtils2.isNotBlank(requestNote)) {
                serializer.attribute(null, "request_note", requestNote);
            } else {
                serializer.attribute(null, "request_note", "");
            }
            serializer.endTag(null, "join_group");
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            LogUtil.e("FriendAddCommand", "", e);
        } catch (IOException e) {
            LogUtil.e("FriendAddCommand", "", e);
        } catch (IllegalStateException e) {
            LogUtil.e("FriendAddCommand", "", e);
        }
        return writer.toString();
    }

    public static String getAction() {
        return "hchat:join";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }

}
