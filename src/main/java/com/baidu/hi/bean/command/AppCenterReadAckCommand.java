/*
 * Builds the XML body of an appcenter read acknowledgement: one ack element inside an
 * appcenter_read_ack root, carrying sender, receiver, corp id and last read position. The GroupApp
 * constructor also copies the group id and unread counts. buildBody adds those four extra
 * attributes only when groupId is not -1. The plain constructor leaves groupId at -1, so its ack
 * carries just the four base attributes.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class AppCenterReadAckCommand extends BaseCommand3 {

    private final long fromUid;
    private final long toUid;
    private final long lastRead;
    private final long corpId;

    /**
     * Defaults to -1, the value buildBody treats as "no group". A GroupApp whose getGid() returns
     * -1 also yields an ack without group attributes.
     */
    private long groupId = -1;
    private int unreadCount;

    private long groupContactLastRead;
    private int groupContactUnreadCount;

    public AppCenterReadAckCommand(long uid, long corpId, GroupApp groupApp) {
        super("appcenter", "appcenter_read_ack", "1.0");
        fromUid = uid;
        toUid = groupApp.getAgent_id();
        lastRead = groupApp.getLastRead();
        this.corpId = corpId;
        groupId = groupApp.getGid();
        unreadCount = groupApp.getUnreadCount();
        groupContactLastRead = groupApp.getGroupContactLastRead();
        groupContactUnreadCount = groupApp.getGroupContactUnreadCount();
    }

    public AppCenterReadAckCommand(long uid, long toUid, long corpId, long lastRead) {
        super("appcenter", "appcenter_read_ack", "1.0");
        fromUid = uid;
        this.toUid = toUid;
        this.lastRead = lastRead;
        this.corpId = corpId;
    }

    /**
     * getNotifyKey builds on this key by appending _notify, which gives
     * appcenter:appcenter_read_ack_notify.
     */
    public static String getKey() {
        return "appcenter:appcenter_read_ack";
    }
    public static String getNotifyKey() {
		return getKey() + "_notify";
	}

    @Override
    protected String buildBody() {
        /**
         * xml内容格式如下：
         * <appcenter_read_ack><ack from="arg" to="arg" corpid="arg" last_read="arg" gid="arg" unread_count="arg"/></appcenter_read_ack>
         */
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "appcenter_read_ack");

            serializer.startTag(null, "ack");
            serializer.attribute(null, "from", Long.toString(fromUid));
            serializer.attribute(null, "to", Long.toString(toUid));
            serializer.attribute(null, "corpid", Long.toString(corpId));
            serializer.attribute(null, "last_read", Long.toString(lastRead));
            // Example: groupId 42 adds gid, unread_count, groupcontact_last_read and
            // groupcontact_unread_count after last_read, while groupId -1 skips all four.
            if (groupId != -1) {
                serializer.attribute(null, "gid", Long.toString(groupId));
                serializer.attribute(null, "unread_count", Integer.toString(unreadCount));
                serializer.attribute(null, "groupcontact_last_read", Long.toString(groupContactLastRead));
                serializer.attribute(null, "groupcontact_unread_count", Long.toString(groupContactUnreadCount));

            }
            serializer.endTag(null, "ack");
            //写入根节点结束
            serializer.endTag(null, "appcenter_read_ack");
            //将serializer和某个文档关联起来
            serializer.endDocument();
            //到这里已经生成了一个完整的XML文档
        } catch (IllegalArgumentException e) {
            LogUtil.e("AppCenterReadAckCommand", "", e);
        } catch (IOException e) {
            LogUtil.e("AppCenterReadAckCommand", "", e);
        } catch (IllegalStateException e) {
            LogUtil.e("AppCenterReadAckCommand", "", e);
        }
        // Each catch only logs, and the writer contents are still returned, so a serializer
        // failure yields a partial or empty document rather than null.
        return writer.toString();
    }
}
