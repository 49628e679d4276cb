/*
 * Builds the msg_read_ack body, with one ack element per read receipt in the list, and supplies
 * the keys used to match the command and its notification. A null or empty list produces a null
 * body instead of an empty root.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.MsgAckEntity;
import com.baidu.hi.utils.IoUtils;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class MessageReadAckCommand extends BaseCommand {
    private final List<MsgAckEntity> readAckList;

    /**
     * 消息已读回执命令
     */
    public MessageReadAckCommand(List<MsgAckEntity> list) {
        super("msg_read_ack", "1.0");
        this.readAckList = list;
    }

	@Override
	protected String buildBody() {
		/**
		 * xml内容格式如下：
		 * <msg_read_ack></msg_read_ack>
		 */
		if (null == readAckList || 0 == readAckList.size()) {
			// Returns before any serializer is created, so callers must handle a null body.
			return null;
		}
		String ret;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			//把创建好的serializer和StringWriter关联起来
		 	serializer.setOutput(writer);
		 	//写入根节点
		 	serializer.startTag(null, "msg_read_ack");
			for (MsgAckEntity entity : this.readAckList) {
				serializer.startTag(null, "ack");
				serializer.attribute(null, "type", String.valueOf(entity.type));
				// Type 1 takes chat_id from the sender field and every other type takes it from
				// toId, e.g. type 1 with from 100 and toId 200 writes chat_id="100".
				if (entity.type == 1) {
					serializer.attribute(null, "chat_id", String.valueOf(entity.from));
				} else {
					serializer.attribute(null, "chat_id", String.valueOf(entity.toId));
				}
				serializer.attribute(null, "s_msgid2", String.valueOf(entity.sMsgId2));
				serializer.attribute(null, "s_basemsgid", String.valueOf(entity.sBaseMsgId));
				serializer.endTag(null, "ack");
			}
			//写入根节点结束
			serializer.endTag(null, "msg_read_ack");
		 	//将serializer和某个文档关联起来
		 	serializer.endDocument();
		 	ret = writer.toString();
		 	//到这里已经生成了一个完整的XML文档
	 	} catch (IllegalArgumentException e) {
	 		LogUtil.e("MessageReadAckCommand", "", e);
			// Each catch still reads the writer, so a failure yields a partial document rather
			// than null.
			ret = writer.toString();
		} catch (IllegalStateException e) {
			LogUtil.e("MessageReadAckCommand", "", e);
			ret = writer.toString();
		} catch (IOException e) {
			LogUtil.e("MessageReadAckCommand", "", e);
			ret = writer.toString();
		}finally {
			// The writer is closed on every path, after ret has already been read from it.
			IoUtils.closeQuietly(writer);
		}
		LogUtil.d("MessageReadAckCommand", "msg_read_ack --- xml = " + ret);
		return ret;
	}

    /**
     * 获取方法名
     */
    private static String getMethod() {
        return "msg_read_ack";
    }
    /**
     * Joins the inherited getCommand() with msg_read_ack, and getNotifyKey appends _notify to
     * that.
     */
    public static String getKey() {
    	return getCommand() + ":" + getMethod();
    }
    public static String getNotifyKey() {
    	return getKey() + "_notify";
    }
}
