/*
 * Builds the reply to a join request. gid is a query parameter, and a join_ack element carries the
 * applicant imid, the agree value, the request sequence id, the current time and, when given, a
 * reject reason. The fields are set once in the constructor and read only in buildBody.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 群管理员给申请加群的消息做应答
 */

public class GroupJoinAckCommand extends BaseGroupCommand {
    
    // --- 群组id ---
    public final long gid;
    
    // --- 发送申请的用户 id ---
    private final long imid;
    
    // --- 是否同意加群 ---
    public final int agree;
    
    // --- 用作校验请求的合法性 ---
    public final int reqSeqId;
    
    // --- 拒绝理由 ---
    public final String rejectReason;
    
    /**
     * 群主/管理员处理加群申请的命令包
     * 
     * @param gid
     *            --- 群的id
     * @param imid
     *            --- 申请加群的用户id
     * @param agree
     *            --- 是否同意用户加群
     * @param reqSeqId
     *            --- 用来做校验的字段
     * @param rejectReason
     *            --- 拒绝理由
     */
    public GroupJoinAckCommand(long gid, long imid, int agree, int reqSeqId, String rejectReason) {
        super("join_ack", "1.0");
        this.gid = gid; // 群id
        this.imid = imid; // 发送加群申请的用户id
        this.agree = agree; // 是否同意加群
        this.reqSeqId = reqSeqId; // 用来做合法检查的字段
        this.rejectReason = rejectReason; // 拒绝理由
        // 添加参数
        addParam("gid", String.valueOf(this.gid));
    }
    
    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "join_ack");
            // The time is the current clock in milliseconds, taken when the body is built rather
            // than when the command was constructed; GroupJoinCommand sends seconds instead.
            serializer.attribute(null, "time", "" + System.currentTimeMillis());
            serializer.attribute(null, "imid", String.valueOf(imid));
            serializer.attribute(null, "agree", String.valueOf(agree));
            serializer.attribute(null, "req_seq_id", String.valueOf(reqSeqId));
            // A null, empty or blank reason omits reject_reason entirely rather than sending an
            // empty attribute.
            if (StringUtils2.isNotBlank(rejectReason)) {
                serializer.attribute(null, "reject_reason", rejectReason);
            }
            serializer.endTag(null, "join_ack");
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            LogUtil.e("GroupSysMsgJoinAckCommand", "", e);
        } catch (IOException e) {
            LogUtil.e("GroupSysMsgJoinAckCommand", "", e);
        } catch (IllegalStateException e) {
            LogUtil.e("GroupSysMsgJoinAckCommand", "", e);
        }
        return writer.toString();
    }
    
    public static String getAction() {
        return "hchat:join_ack";
    }
    
    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
