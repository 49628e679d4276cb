/*
 * Builds the pin changed_session_list request, whose body is a single list element carrying the
 * locally stored timestamp. Its equals treats every BaseCommand3 with group pin and command
 * changed_session_list as equal, whatever timestamp it holds.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class ChangedSessionListCommand extends PinCommand {

    private final long localTimestamp;

    /**
     * 构造函数
     *
     * @param localTimestamp 请求列表的参照本地时间戳
     */
    public ChangedSessionListCommand(long localTimestamp) {
        super("changed_session_list", "1.0");
        this.localTimestamp = localTimestamp;
    }

    public static String getKey() {
        return "pin:changed_session_list";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下：
		 * <list local_timestamp="1490775338574" />
		 * local_timestamp: 本地已存储的列表的时间戳
		 */

        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "list");
            // The timestamp is written as a plain decimal long, e.g.
            // local_timestamp="1490775338574".
            serializer.attribute(null, "local_timestamp", Long.toString(localTimestamp));
            //写入根节点结束
            serializer.endTag(null, "list");
            //将serializer和某个文档关联起来
            serializer.endDocument();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            LogUtil.e("PinChangeSessionListCom", "", e);
        }

        // After a caught serializer error the writer may hold a partial document, which is still
        // returned.
        String xmlString = writer.toString();
        IoUtils.closeQuietly(writer);

        return xmlString;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality checks only command and group, so two requests with different timestamps
        // compare equal. Objects that are not BaseCommand3 fall back to the inherited equals.
        if (obj instanceof BaseCommand3) {
            return ((BaseCommand3) obj).command.equals("changed_session_list")
                    && ((BaseCommand3) obj).commandGroup.equals("pin");
        }
        return super.equals(obj);
    }
}
