/*
 * Builds the pin event_list_sync request: a single list element asking for the events of one chat
 * relative to a local timestamp, with the page size fixed at 50. The class also exposes the key of
 * the pin change notification alongside its own request key.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class EventListSyncCommand extends PinCommand {

    private final long chatId;
    private final int chatType;
    private final int pageCount;
    private final long localTimestamp;

    /**
     * 构造函数
     *
     * @param chatId         会话id
     * @param chatType       会话类型
     * @param localTimestamp 请求事件的参照本地时间戳
     */
    public EventListSyncCommand(long chatId, int chatType, long localTimestamp) {
        super("event_list_sync", "1.0");
        this.chatId = chatId;
        this.chatType = chatType;
        // Not a constructor argument, so every instance asks for 50 events per request.
        this.pageCount = 50;
        this.localTimestamp = localTimestamp;
    }

    public static String getKey() {
        return "pin:event_list_sync";
    }

    /**
     * Differs from getKey: it returns pin:change_notify rather than pin:event_list_sync.
     */
    public static String getChangeNotifyKey() {
        return "pin:change_notify";
    }

    @Override
    protected String buildBody() {
        /*
         * xml内容格式如下（一次查询50条事件）：
		 * <list local_timestamp="" chat_id="" chat_type="" page_count="50" />
		 */
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            //把创建好的serializer和StringWriter关联起来
            serializer.setOutput(writer);
            //写入根节点
            serializer.startTag(null, "list");
            // Attributes are written in the order local_timestamp, chat_id, chat_type, page_count,
            // e.g. local_timestamp="0" chat_id="4711007" chat_type="1" page_count="50".
            serializer.attribute(null, "local_timestamp", Long.toString(localTimestamp));
            serializer.attribute(null, "chat_id", Long.toString(chatId));
            serializer.attribute(null, "chat_type", Integer.toString(chatType));
            serializer.attribute(null, "page_count", Integer.toString(pageCount));
            //写入根节点结束
            serializer.endTag(null, "list");
            //将serializer和某个文档关联起来
            serializer.endDocument();
            //到这里已经生成了一个完整的XML文档
        } catch (IllegalArgumentException | IOException | IllegalStateException e) {
            LogUtil.e("PinEventListSyncCommand", "", e);
        }

        // A caught serializer error is only logged, so the returned string may be incomplete.
        String xmlString = writer.toString();
        IoUtils.closeQuietly(writer);
        return xmlString;
    }
}
