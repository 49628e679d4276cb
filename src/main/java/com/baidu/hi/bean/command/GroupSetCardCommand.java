/*
 * Sets the current user's card name in a group. gid becomes a parameter, and a card element
 * carries the imid, the given text as name, and an empty remark.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.xml.HiXmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GroupSetCardCommand extends BaseGroupCommand {

    private final long imid;

    private final String remark;

    /**
     * Takes an explicit imid; the public constructor fills it with the current account's imid at
     * construction time.
     */
    private GroupSetCardCommand(long gid, long imid, String remark) {
        super("set_card", "1.0");
        addParam("gid", Long.toString(gid));
        this.imid = imid;
        this.remark = remark;
    }

    /**
     * 设置用户在某个群的备注名称
     *
     * @param gid
     * @param remark
     */
    public GroupSetCardCommand(long gid, String remark) {
        this(gid, AccountManager.getInstance().getCurrentImid(), remark);
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = new HiXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "card");
            serializer.attribute(null, "imid", String.valueOf(imid));
            // The constructor's remark value is written as the name attribute, while the remark
            // attribute is always sent empty.
            serializer.attribute(null, "name", remark);
            serializer.attribute(null, "remark", "");
            serializer.endTag(null, "card");
            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("GroupSetCardCommand", e.toString());
        }
        return writer.toString();
    }

    public static String getAction() {
        return "hchat:set_card";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
