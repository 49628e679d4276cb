/*
 * Builds the pin event_user_del request: one list element with an item per chat whose event data
 * should be removed. Each item carries chat id, chat type and uuid. UserItem is a plain holder
 * filled by the caller.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class EventUserDelCommand extends PinCommand {

    /**
     * Must be non-null, because the loop in buildBody dereferences it and a NullPointerException
     * is not among the caught exceptions. An empty list yields a list element with no items.
     */
    private final List<UserItem> userList;

    /**
     * 构造函数
     *
     * @param userList 需删除事件数据的会话列表
     */
    public EventUserDelCommand(List<UserItem> userList) {
        super("event_user_del", "1.0");
        this.userList = userList;
    }

    public static String getKey() {
        return "pin:event_user_del";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下：
		 * <list>
		 *  <item chat_id="4711007" chat_type="1" uuid="" /> 
		 *  <item chat_id="4711008" chat_type="2" uuid="uuid:4711008:4711009" />
		 * </list>
		 */

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "list");
            for (UserItem userItem : userList) {
                //把消息输出
                serializer.startTag(null, "item");
                serializer.attribute(null, "chat_id", String.valueOf(userItem.chatId));
                serializer.attribute(null, "chat_type", String.valueOf(userItem.chatType));
                // String.valueOf turns a null uuid into the text null rather than omitting the
                // attribute.
                serializer.attribute(null, "uuid", String.valueOf(userItem.uuid));
                serializer.endTag(null, "item");
            }
            //写入根节点结束
            serializer.endTag(null, "list");
            //将serializer和某个文档关联起来
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("PinEventUserDelCommand", "", e);
        }
        // Read before the writer is closed. After a caught serializer error this may be a partial
        // document.
        String xmlString = writer.toString();

        IoUtils.closeQuietly(writer);
        return xmlString;
    }

    /**
     * Public mutable fields with no validation. chatType is a long here and is serialized with
     * String.valueOf like the others.
     */
    public static class UserItem {
        public long chatType;
        public long chatId;
        public String uuid;
    }
}
