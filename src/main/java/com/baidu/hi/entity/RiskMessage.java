package com.baidu.hi.entity;

import com.baidu.hi.config.ConfigNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A risk notice of the dynamic configuration: the texts shown with a message of its type, to the
 * sender and to the receiver, in Chinese and English.
 */
public class RiskMessage {

    public String type;
    public String chineseSendText;
    public String chineseRecvText;
    public String englishSendText;
    public String englishRecvText;

    /**
     * The entries of the "list" array of a risk_msg node:
     * {"list":[{"type":"..","cn_send":"..","cn_recv":"..","en_send":"..","en_recv":".."}]}.
     */
    public static List<RiskMessage> parse(ConfigNode config) {
        List<RiskMessage> list = new ArrayList<>();
        ConfigNode items = config.getChild("list");
        if (items != null) {
            for (ConfigNode item : items.getChildren()) {
                RiskMessage m = new RiskMessage();
                m.type = item.getString("type");
                m.chineseSendText = item.getString("cn_send");
                m.chineseRecvText = item.getString("cn_recv");
                m.englishSendText = item.getString("en_send");
                m.englishRecvText = item.getString("en_recv");
                list.add(m);
            }
        }
        return list;
    }

    public String getChineseRecvText() {
        return chineseRecvText;
    }

    public String getChineseSendText() {
        return chineseSendText;
    }

    public String getEnglishRecvText() {
        return englishRecvText;
    }

    public String getEnglishSendText() {
        return englishSendText;
    }

    public String getType() {
        return type;
    }
}
