/*
 * Builds an msg_ack command acknowledging a batch of chat messages. The constructor derives the
 * request params from the first message only: its type picks the to value and whether signing is
 * added, so every message is acked under the first one's type and target. buildBody then writes
 * one ack element per message inside an acks root.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.utils.LogUtil;

import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * 功  能：消息ack应答命令
 */
public class MsgAckCommand extends BaseCommand {
    private final List<ChatMessage> ackList;
    private final long uid;

    /**
     * ack命令
     * @param ackList 需要ack的消息列表
     * @param uid 自己的账号
     */
    public MsgAckCommand(List<ChatMessage> ackList, long uid) {
        super("msg_ack", "1.3");
        this.ackList = ackList;
        this.uid = uid;

        initFields();
    }

    /**
     * 初始化必要字段
     */
    private void initFields() {
        // The list must be non-empty, because get(0) throws on an empty list and this runs inside
        // the constructor.
        ChatMessage msg = ackList.get(0);
        // type字段用于表示消息的类型
        addParam("type", String.valueOf(msg.getMsgType()));
        addParam("uid", String.valueOf(uid));
        addParam("from", String.valueOf(uid));
        // Types 2 and 6 address the group id and every other type addresses the opposite user,
        // e.g. type 1 with opposite uid 300 sends to=300.
        switch (msg.getMsgType()) {
            case 2:
            case 6:
                addParam("to", String.valueOf(msg.getGroupId()));
                break;
            default:
                addParam("to", String.valueOf(msg.getOppositeUid()));
                break;
        }
        // type为7的ack需要签名
        if (msg.getMsgType() == 7) {
            // Only type 7 adds the signing params, after type, uid, from and to are in place.
            addSignParams();
        }
    }
    
	@Override
	protected String buildBody() {
		/**
		 * xml内容格式如下：
		 * <acks>
				<ack id="arg" s_basemsgid="arg" s_msgid2="arg"/>
			</acks>
		 */
		String ret;
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{
			//把创建好的serializer和StringWriter关联起来
		 	serializer.setOutput(writer);
		 	//写入根节点
		 	serializer.startTag(null, "acks");
		 	for(int i=0;i < ackList.size();i++){
		 		ChatMessage msg = ackList.get(i);
		 	 	serializer.startTag(null, "ack");
		 	 	// Each ack carries the message's time string as id, plus its base and secondary
		 	 	// message ids.
		 	 	serializer.attribute(null, "id", msg.getTimeString());
				serializer.attribute(null, "s_basemsgid", String.valueOf(msg.getMsgKeyOne()));
		 	 	serializer.attribute(null, "s_msgid2", String.valueOf(msg.getsMsgId2()));
				serializer.endTag(null, "ack");
			}
			//写入根节点结束
			serializer.endTag(null, "acks");
		 	//将serializer和某个文档关联起来
		 	serializer.endDocument();
		 	ret = writer.toString();
		 	//到这里已经生成了一个完整的XML文档
	 	}catch(Exception e){
	 		// Any exception is logged and the writer contents are returned, possibly an incomplete
	 		// document.
	 		LogUtil.e("MsgAckCommand", "createCommandBody", e);
	 		ret = writer.toString();
	 	}
		return ret;
	}
}
