/*
 * Builds the hchat batch_get request that fetches groups. level goes into the parameters, and
 * buildBody writes a group_set element with one group entry per listed Group, carrying its id and
 * timestamp. A null list produces an empty group_set.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.Group;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 获取讨论组列表
 */
public class GroupBatchGetCommand extends BaseGroupCommand {

    public final int level;
    public final List<Group> groups;

    public GroupBatchGetCommand(final int level, final List<Group> groups) {
        super("batch_get", "1.0");
        this.level = level;
        addParam("level", String.valueOf(level));
        this.groups = groups;
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "group_set");
            if (groups != null) {
                for (Group group : groups) {
                    serializer.startTag(null, "group");
                    // For example, a Group with id 42 and timestamp 1000 becomes a group element
                    // with gid 42 and timestamp 1000.
                    serializer.attribute(null, "gid", String.valueOf(group.id));
                    serializer.attribute(null, "timestamp", String.valueOf(group.timestamp));
                    serializer.endTag(null, "group");
                }
            }
            serializer.endTag(null, "group_set");
            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("GroupBatchGetCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "hchat:batch_get";
    }
}
