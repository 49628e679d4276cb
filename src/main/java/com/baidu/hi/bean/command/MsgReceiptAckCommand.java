/*
 * Builds the msg_receipt_ack command answering a message receipt: one ack element with type, chat
 * id and the two message ids taken from the MsgAckEntity. The ChatInformation is only checked for
 * null and handed back through its getter. Neither field is changed after construction.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.MsgAckEntity;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class MsgReceiptAckCommand extends BaseCommand {
    private final MsgAckEntity messageEntity;
    private final ChatInformation chatInformation;

    /**
     * 消息回执ack命令
     */
    public MsgReceiptAckCommand(MsgAckEntity messageEntity, ChatInformation chatInformation) {
        super("msg_receipt_ack", "1.0");
        this.messageEntity = messageEntity;
        this.chatInformation = chatInformation;
    }

    /**
     * Exposes the ChatInformation passed in, which buildBody does not serialize.
     */
    public ChatInformation getChatInformation() {
        return chatInformation;
    }

    public MsgAckEntity getMessageEntity() {
        return messageEntity;
    }

    @Override
    protected String buildBody() {
        /**
         * xml内容格式如下：
         * <msg_receipt_ack></msg_receipt_ack>
         */
        if (null == messageEntity || null == chatInformation) {
            // If either object is missing, no body is built and null is returned.
            return null;
        }
        String ret = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try{
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "msg_receipt_ack");
            serializer.startTag(null, "ack");
            serializer.attribute(null, "type", String.valueOf(messageEntity.type));
            // Type 1 writes the sender (from) as chat_id and every other type writes toId, the
            // same rule as the read ack.
            if (messageEntity.type == 1) {
                serializer.attribute(null, "chat_id", String.valueOf(messageEntity.from));
            } else {
                serializer.attribute(null, "chat_id", String.valueOf(messageEntity.toId));
            }
            serializer.attribute(null, "s_msgid2", String.valueOf(messageEntity.sMsgId2));
            serializer.attribute(null, "s_basemsgid", String.valueOf(messageEntity.sBaseMsgId));
            serializer.endTag(null, "ack");
            //写入根节点结束
            serializer.endTag(null, "msg_receipt_ack");
            //将serializer和某个文档关联起来
            serializer.endDocument();
            //到这里已经生成了一个完整的XML文档
        }catch(IllegalArgumentException | IOException | IllegalStateException e){
            LogUtil.e("MsgReceiptAckCommand", "", e);
        }
        // Taken after the try, so it holds the full document on success and whatever was written
        // before a caught error otherwise.
        ret = writer.toString();

        IoUtils.closeQuietly(writer);

        // The body is logged at debug level before returning.
        LogUtil.d("MsgReceiptAckCommand", "msg_receipt_ack --- xml = " + ret);
        return ret;
    }

    /**
     * The inherited getCommand() plus :msg_receipt_ack, and getNotifyKey adds _notify.
     */
    public static String getKey() {
        return getCommand() + ":msg_receipt_ack";
    }

    public static String getNotifyKey() {
        return getKey() + "_notify";
    }
}
