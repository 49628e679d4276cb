/*
 * Builds a request that hands group ownership to another user. gid and any non-empty invite-code
 * strings become parameters, and a transfer element names the acceptor.
 */
package com.baidu.hi.bean.command;

import android.util.Xml;

import com.baidu.hi.utils.StringUtils2;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * 群主给其他人转让群的管理权
 * 
 */
public class GroupTransferCommand extends BaseGroupCommand {
    
    // --- 邀请码 ---
    private final String url;
    private final String time;
    private final String period;
    private final String code;
    
    // --- 群的id ---
    private final long gid;
    
    // --- 即将接收群的用户id ---
    private final long acceptor;
    
    /**
     * *
     * 
     * @param url
     *            --- 邀请码URL
     * @param time
     *            --- 有效时间
     * @param period
     *            --- 有效次数
     * @param code
     *            --- 是否需要认证
     * @param gid
     *            --- 群的id
     * @param acceptor
     *            --- 群主需要把群转交给用户的id
     */
    public GroupTransferCommand(long gid, long acceptor, String url, String time, String period,
            String code) {
        super("transfer", "1.0");
        this.gid = gid;
        this.acceptor = acceptor;
        this.url = url;
        this.time = time;
        this.period = period;
        this.code = code;
        // addParams reads gid and the invite fields, so it must follow their assignment.
        this.addParams();
    }
    
    private void addParams() {
        // Only a positive gid is sent; 0 or a negative value adds no gid parameter.
        if (gid > 0) {
            addParam("gid", Long.toString(gid));
        }
        
        // Each invite string is added only when it is non-null and non-empty.
        if (StringUtils2.isNotEmpty(url)) {
            addParam("v_url", url);
        }
        
        if (StringUtils2.isNotEmpty(time)) {
            addParam("v_time", time);
        }
        
        if (StringUtils2.isNotEmpty(period)) {
            addParam("v_period", period);
        }
        
        if (StringUtils2.isNotEmpty(code)) {
            addParam("v_code", code);
        }
    }
    
    @Override
    protected String buildBody() {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "transfer");
            // An acceptor of 0 or less leaves the transfer element with no attributes.
            if (acceptor > 0) {
                serializer.attribute(null, "acceptor", Long.toString(acceptor));
            }
            serializer.endTag(null, "transfer");
            serializer.endDocument();
        } catch (IOException e) {
            // Only IOException is caught, and its stack trace is printed; IllegalArgumentException
            // and IllegalStateException from the serializer propagate to the caller.
            e.printStackTrace();
        }
        return writer.toString();
    }
    
    public static String getAction() {
        return "hchat:transfer";
    }
    
    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
