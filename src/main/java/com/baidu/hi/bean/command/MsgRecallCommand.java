/*
 * Builds the msg_cancel command that recalls one message: a cancel element inside an msg_cancel
 * root with the message's type, chat id and two message ids. The body is logged at debug level
 * before it is returned.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 功  能：消息撤回
 */
public class MsgRecallCommand extends BaseCommand {
    /**
     * Must be non-null by the time buildBody runs, because its getters are called there without a
     * null check and a NullPointerException is not caught.
     */
    private final ChatInformation chatInformation;

    public MsgRecallCommand(ChatInformation chatInformation) {
        super("msg_cancel", "1.0");
        this.chatInformation = chatInformation;
        // Logs the message on creation, and string concatenation accepts a null value here.
        LogUtil.i("MsgRecallCommand", "MsgRecallCommand::"+this.chatInformation);
    }

    public static String getKey() {
        return getCommand() + ":msg_cancel";
    }

    public static String getNotifyKey() {
        return getKey() + "_notify";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下：
		 * <msg_cancel></msg_cancel>
		 */
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "msg_cancel");
            //把消息输出
            serializer.startTag(null, "cancel");
            serializer.attribute(null, "type", String.valueOf(chatInformation.getMsgType()));
            // A toId of 0 falls back to oppositeUid, e.g. toId 0 and oppositeUid 300 write
            // chat_id="300". Any nonzero toId is used as is.
            long chatId = chatInformation.toId;
            serializer.attribute(null, "chat_id", String.valueOf(chatId == 0 ? chatInformation.oppositeUid : chatId));
            serializer.attribute(null, "s_msgid2", String.valueOf(chatInformation.clientMsgId));
            serializer.attribute(null, "s_basemsgid", String.valueOf(chatInformation.getMsgKeyOne()));
            serializer.endTag(null, "cancel");
            //写入根节点结束
            serializer.endTag(null, "msg_cancel");
            //将serializer和某个文档关联起来
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Errors only print a stack trace, and whatever the writer holds is still returned.
            e.printStackTrace();
        }
        String xmlString = writer.toString();

        IoUtils.closeQuietly(writer);

        LogUtil.d("MsgRecallCommand", "createCommandBody::msg_cancel --- xml = " + xmlString);
        return xmlString;
    }
}
