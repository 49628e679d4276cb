/*
 * Builds the create-group request. Query parameters come from the invite-code strings and the
 * optional parent group. The XML body describes the new group, its creator and its first members.
 * The constructor adds parameters right away, while buildBody reads members, innerGroup and the
 * creator captured at construction. When parentGroup is non-null, the request is also marked as a
 * quick create under that parent and takes the parent's name.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.GroupMember;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StringUtils2;
import com.baidu.hi.xml.HiXmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class GroupCreateCommand extends BaseGroupCommand {
    
    // --- 邀请码 ---
    private final String url;
    private final String time;
    private final String period;
    private final String code;
    
    // --- 快速加群功能 ---
    private final int innerGroup;
    
    // --- 快速加群功能 ---
    private final Group parentGroup;
    
    //群成员
    public final List<GroupMember> members;
    
    /**
     * Runs after the super constructor returns and before the constructor body, so this is the
     * account that was current when the command was made, not when the body is built; buildBody
     * checks it for null and then omits creator_info.
     */
    private final UserInfo2 creator = AccountManager.getInstance().getCurrentUser();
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
     * @param members
     *            --- 群成员列表
     * @param innerGroup --- 快速加群功能 是否是内部群
     * @param parentGroup --- 快速加群功能 父群

     */
    public GroupCreateCommand(String url, String time, String period, String code,
                              List<GroupMember> members, final int innerGroup, final Group parentGroup) {
        super("create", "1.0");
        this.url = url;
        this.time = time;
        this.period = period;
        this.code = code;
        this.parentGroup = parentGroup;
        // addParams reads only url, time, period, code and parentGroup, so it must run after those
        // are assigned; members and innerGroup can be set afterwards because only buildBody uses
        // them.
        this.addParams();
        this.members = members;
        this.innerGroup = innerGroup;
    }
    
    /**
     * Each invite-code string is sent only when StringUtils2.isNotEmpty accepts it, so null or
     * empty values add no parameter.
     */
    private void addParams() {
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
        
        // --- 快速加群功能 ---
        if (parentGroup != null) {
            // A parent group adds both its id as parent_gid and the quick_create flag "1"; without
            // a parent, neither is sent.
            addParam("parent_gid", String.valueOf(parentGroup.id));
            addParam("quick_create", "1");
        }
    }
    
    @Override
    protected String buildBody() {
        XmlSerializer serializer = new HiXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            
            serializer.startTag(null, "group");
            
            serializer.startTag(null, "group_info");
            // These group_info attributes are the same for every create; only inner_group and name
            // vary with the constructor arguments.
            serializer.attribute(null, "friendly_level", String.valueOf(3));
            serializer.attribute(null, "tag", "");
            serializer.attribute(null, "class1", "");
            serializer.attribute(null, "class2", "");
            serializer.attribute(null, "web_visible", "0");
            serializer.attribute(null, "inner_group", String.valueOf(innerGroup));

            // The name attribute appears only when the parent group has a non-blank name;
            // otherwise group_info carries no name.
            if (parentGroup != null && StringUtils2.isNotBlank(parentGroup.name)) {
                serializer.attribute(null, "name", parentGroup.name);
            }
            serializer.endTag(null, "group_info");
            if (null != creator) {
                serializer.startTag(null, "creator_info");
                serializer.attribute(null, "name", getUserName());
                serializer.endTag(null, "creator_info");
            }
            
            // 成员
            serializer.startTag(null, "add_member");
            // A null or empty members list still yields an empty add_member element.
            if (members != null && !members.isEmpty()) {
                for (GroupMember member : members) {
                    serializer.startTag(null, "member");
                    // Each member's imid attribute is written from its orderTag field.
                    serializer.attribute(null, "imid", String.valueOf(member.orderTag));
                    //如果从是组织来的,额外传来源type和来源id
                    if (member.flagE != 0 && member.extraOrder != 0) {
                        // src_type and src_id are added only when flagE and extraOrder are both
                        // non-zero; if either is 0, the member carries only imid.
                        serializer.attribute(null, "src_type", String.valueOf(member.flagE));
                        serializer.attribute(null, "src_id", String.valueOf(member.extraOrder));
                    }
                    serializer.endTag(null, "member");
                }
            }
            serializer.endTag(null, "add_member");
            
            serializer.endTag(null, "group");
            serializer.endDocument();
        }
        catch (IOException e) {
            // On IOException the error is logged, and whatever was already written to the writer
            // is returned, which may be a partial document.
            LogUtil.e("GroupCreateCommand", e.toString(), e);
        }
        
        // The finished body is logged at info level before it is returned.
        LogUtil.i("GroupCreateCommand", writer.toString());
        return writer.toString();
    }
    
    /**
     * Cuts the display name to its first 10 characters, e.g. the 12-character "ABCDEFGHIJKL"
     * becomes "ABCDEFGHIJ"; a null name stays null.
     */
    private String getUserName() {
        String name = creator.getDisplayName();
        if (null != name && name.length() > 10) {
            name = name.substring(0, 10);
        }
        return name;
    }
    
    public static String getAction() {
        // Joins "hchat" with this command's method name; getNotifyAction appends "_notify", giving
        // "hchat:create_notify".
        return "hchat:create";
    }
    
    public static String getNotifyAction() {
        return getAction() + "_notify";
    }
}
