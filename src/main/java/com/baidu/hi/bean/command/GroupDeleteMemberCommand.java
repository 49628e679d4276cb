/*
 * Builds a request that removes members from a group. It sends gid as a parameter and lists each
 * imid as a member element inside a delete_member body. The list is stored by reference, so
 * changes made to it before buildBody runs appear in the body.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class GroupDeleteMemberCommand extends BaseGroupCommand {

    public final long gid;

    public final List<Long> memberImids;

    public GroupDeleteMemberCommand(long gid, List<Long> memberImids) {
        super("delete_member", "1.0");
        addParam("gid", String.valueOf(gid));
        this.memberImids = memberImids;
        this.gid = gid;
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "delete_member");
            // A null or empty list gives an empty delete_member element; each entry must be
            // non-null because Long.toString unboxes it.
            if (memberImids != null) {
                for (Long memberImid : memberImids) {
                    serializer.startTag(null, "member");
                    serializer.attribute(null, "imid", Long.toString(memberImid));
                    serializer.endTag(null, "member");
                }
            }
            serializer.endTag(null, "delete_member");
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            LogUtil.e("GroupDeleteMemberCommand", "", e);
        } catch (IOException e) {
            LogUtil.e("GroupDeleteMemberCommand", "", e);
        } catch (IllegalStateException e) {
            LogUtil.e("GroupDeleteMemberCommand", "", e);
        }
        return writer.toString();
    }

    public static String getAction() {
        return "hchat:delete_member";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
