/*
 * Changes one group setting. gid is a parameter, and key selects which attribute of a group
 * element receives the value string. key is also readable through the public field and getKey.
 */
package com.baidu.hi.bean.command;

import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.xml.HiXmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class GroupSetInfoCommand extends BaseGroupCommand {

    public final int key;

    private final String value;

    public GroupSetInfoCommand(long gid, int key, String value) {
        super("set_info", "1.0");
        addParam("gid", Long.toString(gid));
        this.key = key;
        this.value = value;
    }

    @Override
    protected String buildBody() {
        XmlSerializer serializer = new HiXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "group");
            // Each handled key writes its attribute, e.g. key 3 with value "Team" gives
            // name="Team". Keys not listed, such as 10 to 15 or 21, match no case, so no attribute
            // is written and the body is an empty group element.
            switch (key) {
                case 1:
                    serializer.attribute(null, "bulletin", value);
                    break;
                case 2:
                    serializer.attribute(null, "desc", value);
                    break;
                case 3:
                    serializer.attribute(null, "name", value);
                    break;
                case 4:
                    serializer.attribute(null, "head", value);
                    break;
                case 5:
                    serializer.attribute(null, "inner_group", value);
                    break;
                case 6:
                    serializer.attribute(null, "quiet_quit", value);
                    break;
                case 7:
                    serializer.attribute(null, "water_mark", value);
                    break;
                case 8:
                    serializer.attribute(null, "friendly_level", value);
                    break;
                case 9:
                    serializer.attribute(null, "quiet_join", value);
                    break;
                case 16:
                    serializer.attribute(null, "manage_mode", value);
                    break;
                case 17:
                    serializer.attribute(null, "at_all_ability", value);
                    break;
                // Keys 18 and 19 both write the same value to search_ability and to gen_alias
                // together.
                case 18:
                case 19:
                    serializer.attribute(null, "search_ability", value);
                    serializer.attribute(null, "gen_alias", value);
                    break;
                case 20:
                    serializer.attribute(null, "email_ability", value);
                    break;
            }
            serializer.endTag(null, "group");
            serializer.endDocument();
        } catch (IOException e) {
            LogUtil.e("GroupSetInfoCommand", e.toString());
        }
        return writer.toString();
    }

    public static String getAction() {
        return "hchat:set_info";
    }

    public static String getNotifyAction() {
        return getAction() + "_notify";
    }

    public int getKey() {
        return key;
    }

}
