/*
 * Holds one hint text in Chinese and English for both the receiving and the sending side. It is
 * built only by parseHints from an XmlNode tree, because the constructor and the text setters are
 * private.
 */
package com.baidu.hi.entity;

import com.baidu.hi.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class HintItem {
    private String type;

    private String desc;

    private String chineseRecv;

    private String englishRecv;

    private String chineseSend;

    private String englishSend;

    private HintItem(){

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getChineseRecv() {
        return chineseRecv;
    }

    private void setChineseRecv(String chineseRecv) {
        this.chineseRecv = chineseRecv;
    }

    public String getEnglishRecv() {
        return englishRecv;
    }

    private void setEnglishRecv(String englishRecv) {
        this.englishRecv = englishRecv;
    }

    public String getChineseSend() {
        return chineseSend;
    }

    private void setChineseSend(String chineseSend) {
        this.chineseSend = chineseSend;
    }

    public String getEnglishSend() {
        return englishSend;
    }

    private void setEnglishSend(String englishSend) {
        this.englishSend = englishSend;
    }

    /**
     * Walks the node's direct children in order. It keeps only hint elements that have both recv
     * and send children, each with a chinese child, and skips anything else without reporting it.
     * english is optional on either side and falls back to the chinese text:
     * <recv><chinese>A</chinese></recv> gives A for both chineseRecv and englishRecv. Input with
     * no valid hints yields an empty list, not null.
     */
    public static List<HintItem> parseHints(XmlNode node) {
        List<HintItem> result = new ArrayList<>();

        for (XmlNode cur : node.getChildren()) {
            if (cur == null) {
                continue;
            }

            if (!"hint".equals(cur.getName())) {
                continue;
            }

            XmlNode recv = cur.getChild("recv");
            XmlNode send = cur.getChild("send");
            if (recv == null || send == null) {
                continue;
            }

            XmlNode recvChinese = recv.getChild("chinese");
            XmlNode recvEnglish = recv.getChild("english");
            XmlNode sendChinese = send.getChild("chinese");
            XmlNode sendEnglish = send.getChild("english");
            if (recvChinese == null || sendChinese == null) {
                continue;
            }

            HintItem item = new HintItem();
            item.setType(cur.getAttribute("type"));
            item.setDesc(cur.getAttribute("desc"));
            item.setChineseRecv(recvChinese.getText());
            item.setEnglishRecv(recvEnglish == null ? recvChinese.getText() : recvEnglish.getText());
            item.setChineseSend(sendChinese.getText());
            item.setEnglishSend(sendEnglish == null ? sendChinese.getText() : sendEnglish.getText());
            result.add(item);
        }

        return result;
    }
}
