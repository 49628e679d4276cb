package com.baidu.hi.entity;

public class RiskMessage {

    public int type;
    public String chineseSendText;
    public String chineseRecvText;
    public String englishSendText;
    public String englishRecvText;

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

    public int getType() {
        return type;
    }
}
