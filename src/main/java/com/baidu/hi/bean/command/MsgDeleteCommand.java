/*
 * Builds the msg_delete command: a fixed platform param of 8 and a body with one delete element
 * per message to remove. Each element carries type, chat id, client message id and base message
 * id. Null input is tolerated at both levels: a null list yields an empty root and null entries
 * are skipped.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IoUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 功  能：删除消息
 */
public class MsgDeleteCommand extends BaseCommand {
    private final List<ChatInformation> chatInformations;

    public MsgDeleteCommand(List<ChatInformation> chatInformations) {
        super("msg_delete", "1.0");
        this.chatInformations = chatInformations;

        // Writes into the params map directly rather than through addParam, and the value is
        // always the string 8.
        params.put("platform", String.valueOf(8));
    }

    public static String getKey() {
        // The inherited getCommand() plus :msg_delete, and getNotifyKey adds _notify for the
        // notification key.
        return getCommand() + ":msg_delete";
    }

    public static String getNotifyKey() {
        return getKey() + "_notify";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下：
		 * <msg_delete></msg_delete>
		 */
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "msg_delete");
            if (null != chatInformations) {
                for (int i = 0; i < chatInformations.size(); i++) {
                    ChatInformation information = chatInformations.get(i);
                    // Null entries are skipped, so the number of delete elements can be smaller
                    // than the list size.
                    if (null != information) {
                        serializer.startTag(null, "delete");
                        serializer.attribute(null, "type", String.valueOf(information.getMsgType()));
                        serializer.attribute(null, "chat_id", String.valueOf(information.toId));
                        // s_msgid2 is filled from clientMsgId, and chat_id is taken from toId with
                        // no fallback.
                        serializer.attribute(null, "s_msgid2", String.valueOf(information.clientMsgId));
                        serializer.attribute(null, "s_basemsgid", String.valueOf(information.getMsgKeyOne()));
                        serializer.endTag(null, "delete");
                    }
                }
            }
            //写入根节点结束
            serializer.endTag(null, "msg_delete");
            //将serializer和某个文档关联起来
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Errors only print a stack trace, and the partial writer contents are still returned
            // below.
            e.printStackTrace();
        }
        String xmlString = writer.toString();

        IoUtils.closeQuietly(writer);
        return xmlString;
    }
}
