/*
 * Builds the receipt_detail request for one message's receipts. The body is an msg_receipt root
 * with one msg element whose chat type, chat id and message ids come from the MsgReceiptReadNotify
 * given at construction. The result is logged at debug level.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.receipt.MsgReceiptReadNotify;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 获取消息回执详情命令
 *
 */
public class MsgReceiptDetailCommand extends BaseCommand {
    /**
     * Read only in buildBody, where a null notify would throw a NullPointerException that is not
     * among the caught exceptions.
     */
    private final MsgReceiptReadNotify receiptNotify;

    public MsgReceiptDetailCommand(MsgReceiptReadNotify notify) {
        super("receipt_detail", "1.0");
        this.receiptNotify = notify;
        LogUtil.i("MsgReceiptDetailCommand", "MsgReceiptDetailCommand:: notify->" + notify);
    }

    /**
     * The inherited getCommand() plus :receipt_detail. No notification key is defined for this
     * command.
     */
    public static String getKey() {
        return getCommand() + ":receipt_detail";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下：
		 * <msg_receipt></msg_receipt>
		 */
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "msg_receipt");

            serializer.startTag(null, "msg");
            // Attribute names differ from the getters: getChatType becomes type and getMsgId2
            // becomes s_msgid2.
            serializer.attribute(null, "type", String.valueOf(receiptNotify.getChatType()));
            serializer.attribute(null, "chat_id", String.valueOf(receiptNotify.getChatId()));
            serializer.attribute(null, "s_msgid2", String.valueOf(receiptNotify.getMsgId2()));
            serializer.attribute(null, "s_basemsgid", String.valueOf(receiptNotify.getsBaseMsgId()));
            serializer.endTag(null, "msg");
            //写入根节点结束
            serializer.endTag(null, "msg_receipt");
            //将serializer和某个文档关联起来
            serializer.endDocument();
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            // Errors only print a stack trace, and the writer contents are still returned.
            e.printStackTrace();
        }
        String xmlString = writer.toString();

        IoUtils.closeQuietly(writer);

        LogUtil.d("MsgReceiptDetailCommand", "createCommandBody::msg_receipt --- xml = " + xmlString);
        return xmlString;
    }
}
