/*
 * Builds the hchat add_member_ack request that answers an invitation to a group. The constructor
 * stores the answer and puts only gid into the parameters. buildBody serializes one member element
 * with the responder's imid, the agree flag, the request sequence id and, when given, a reject
 * reason. getNotifyName derives the notify name by appending _notify to the command name.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 讨论组成员邀请应答
 */
public class GroupAddMemberAckCommand extends BaseGroupCommand {

    public final long gid; // 群ID
    private final long imid;
    public final int agree; // 是否同意群邀请
    public final int reqSeqId; // 请求ID
    private final String rejectReason;

    public GroupAddMemberAckCommand(final long gid,
                                    final long imid,
                                    final int agree,
                                    final int reqSeqId,
                                    final String rejectReason) {
        super("add_member_ack", "1.0");
        this.gid = gid;
        this.imid = imid;
        this.agree = agree;
        this.reqSeqId = reqSeqId;
        this.rejectReason = rejectReason;
        // Only gid travels as a parameter; imid, agree and reqSeqId are carried in the XML body
        // instead.
        addParam("gid", String.valueOf(gid));
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "add_member_ack");
            serializer.startTag(null, "member");
            serializer.attribute(null, "imid", String.valueOf(imid));
            serializer.attribute(null, "agree", String.valueOf(agree));
            serializer.attribute(null, "req_seq_id", String.valueOf(reqSeqId));
            // The reason attribute, named reject_reson as written, is added only for a non-empty
            // string, so a null or empty reason leaves it out.
            if(StringUtils2.isNotEmpty(rejectReason)) {
                serializer.attribute(null, "reject_reson", rejectReason);
            }
            serializer.endTag(null, "member");
            serializer.endTag(null, "add_member_ack");
            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("GroupAddMemberAckCommand", "", e);
        }
        return writer.toString();
    }

    public static String getCommandName() {
        return "hchat:add_member_ack";
    }
    
	/**
	 * For example, this yields "hchat:add_member_ack_notify".
	 */
	public static String getNotifyName(){
		return getCommandName() + "_notify";
	}
	
}
