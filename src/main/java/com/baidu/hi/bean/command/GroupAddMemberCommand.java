/*
 * Builds the hchat add_member request that adds members to a group. The gid is sent as a
 * parameter, and buildBody writes one member element per GroupMember inside an add_member element.
 * Each member element carries an imid and may also carry a source type and id. getNotifyName
 * appends _notify to the command name.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 讨论组添加成员
 */
public class GroupAddMemberCommand extends BaseGroupCommand {

    public final List<GroupMember> members; // 成员
    public final long gid; // 群ID

    public GroupAddMemberCommand(final long gid, final List<GroupMember> members) {
        super("add_member", "1.0");
        addParam("gid", String.valueOf(gid));
        this.members = members;
        this.gid = gid;
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_member");
            // A null list still produces an empty add_member element rather than failing.
            if (members != null) {
                for (GroupMember item : members) {
                    serializer.startTag(null, "member");
                    // The imid attribute is taken from the member's orderTag field.
                    serializer.attribute(null, "imid", Long.toString(item.orderTag));
                    // src_type and src_id are written together, and only when both flagE and
                    // extraOrder are non-zero. For example, flagE 2 with extraOrder 0 writes
                    // neither attribute.
                    if (item.flagE != 0 && item.extraOrder!= 0) {
                        serializer.attribute(null, "src_type", String.valueOf(item.flagE));
                        serializer.attribute(null, "src_id", String.valueOf(item.extraOrder));
                    }
                    serializer.endTag(null, "member");
                }
            }
            serializer.endTag(null, "add_member");
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("GroupAddMemberCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "hchat:add_member";
    }
    
	public static String getNotifyName(){
		return getCommandName() + "_notify";
	}
}
