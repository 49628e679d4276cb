/*
 * Builds a request that removes a manager from a group. The gid goes in as a query parameter, and
 * the manager's imid is written into a delete_manager XML body, with one manager element per list
 * entry. The list holds the single imid passed to the constructor.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class GroupDeleteManagerCommand extends BaseGroupCommand {

    private final long gid;

    private final List<Long> managerImids; // 每次只能删除一个

    public GroupDeleteManagerCommand(long gid, Long managerImid) {
        super("delete_manager", "1.0");
        addParam("gid", String.valueOf(gid));
        this.managerImids = new ArrayList<Long>();
        // Long.toString unboxes this value in buildBody, so it must be non-null; a
        // NullPointerException there is not among the caught exceptions.
        managerImids.add(managerImid);
        this.gid = gid;
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "delete_manager");
            if (managerImids != null) {
                for (Long managerImid : managerImids) {
                    serializer.startTag(null, "manager");
                    serializer.attribute(null, "imid", Long.toString(managerImid));
                    serializer.endTag(null, "manager");
                }
            }
            serializer.endTag(null, "delete_manager");
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            LogUtil.e("GroupDeleteManagerCommand", "", e);
        } catch (IOException e) {
            LogUtil.e("GroupDeleteManagerCommand", "", e);
        } catch (IllegalStateException e) {
            LogUtil.e("GroupDeleteManagerCommand", "", e);
        }
        return writer.toString();
    }

    public static String getAction() {
        return "hchat:delete_manager";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }

}
