/*
 * Holds voice-call tuning values and two status flags as static fields. Each tunable is read once
 * from PreferenceUtil when the class is first initialized and falls back to its literal default,
 * so a later preference change shows up only if code reassigns the public field. The three meeting
 * regex lists are stored as JSON strings and parsed into string lists, with the built-in
 * SkypeMeetingRegex lists serialized as the default. The calling and connected flags start false
 * and are reachable here only through their getters.
 */
package com.baidu.hi.voice.utils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.SkypeMeetingRegex;

import java.util.List;

public class VoipTimeouts {
    /**
     * Private and false at start; this class has no setter for either flag.
     */
    private static boolean calling = false;
    private static boolean connected = false;//连接状态
    //外呼转PSTN的默认等待时间
    public static long forwardPstnWaitTimeout = PreferenceUtil.getLong("voip_forward_pstn_wait_timeout", 10000L);

    //双路语音外呼外呼转PSTN的默认等待时间
    public static long forwardPstnWaitTimeoutDuo = PreferenceUtil.getLong("voip_forward_pstn_wait_timeout_duo", 20000L);

    //双路通话外呼时超时时间。
    public static long dualOutcomingTimeout = PreferenceUtil.getLong("dual_voip_outcoming_timeout", 30000L);

    //多路通话外呼时超时时间。
    public static long multiOutcomingTimeout = PreferenceUtil.getLong("multi_voip_outcoming_timeout", 55000L);

    //通过PSTN外呼时超时时间。
    public static long pstnOutcomingTimeout = PreferenceUtil.getLong("pstn_outcoming_timeout", 40000L);

    //双路通话呼入超时时间。
    public static long dualIncomingTimeout = PreferenceUtil.getLong("dual_voip_incoming_timeout", 35000L);

    //多路通话呼入超时时间。
    public static long multiIncomingTimeout = PreferenceUtil.getLong("multi_voip_incoming_timeout", 60000L);

    //多路通话仅剩一人时的超时时间。
    public static long multiOnlyOneTimeout = PreferenceUtil.getLong("multi_voip_onlyone_timeout", 60000L);

    // 等待通话回执的超时时间
    public static long waitCallingReceiptTimeout = PreferenceUtil.getLong("wait_calling_receipt_timeout", 20000L);

    // UDP 的 ping 包 超时时间(毫秒)
    public static long udpPingPkgTimeoutMs = PreferenceUtil.getLong("udp_ping_pkg_timeout_ms", 1000L);

    // 单个端口包发送最大次数
    public static int udpPingPkgMaxNum = PreferenceUtil.getInt("udp_ping_pkg_max_num", 10);

    // udp 发送 ping 数据包到哪些端口
    public static String udpPingPortList = PreferenceUtil.getString("udp_ping_port_list", "5001");

    // 发送 RTP (语音通话数据包)的最大间隔时间
    public static int rtpPkgMaxInterval = PreferenceUtil.getInt("rtp_pkg_max_interval", 1);

    // 媒体服务器ip列表
    public static String mediaServerIpList = PreferenceUtil.getString("media_server_ip_list", "203.0.113.1,203.0.113.2,203.0.113.3");

    // 客户端收不到 udp 包的超时时间
    public static long clientMediaTimeout = PreferenceUtil.getLong("client_media_timeout", 70000L);

    // 客户端收不到 udp 包的超时时间2
    public static long clientMediaTimeout2 = PreferenceUtil.getLong("client_media_timeout2", 15000L);

    // 顶部电话条 显示 拨号面板 开关
    public static long topmgrShowDialPanel = PreferenceUtil.getLong("voip_topmgr_show_dial_panel", 0L);

    // 顶部电话条 显示 电话联系人 开关
    public static long topmgrShowPhoneContacts = PreferenceUtil.getLong("voip_topmgr_show_phone_contacts", 0L);

    // 顶部电话条 显示 电话簿 开关
    public static long topmgrShowPhoneBook = PreferenceUtil.getLong("voip_topmgr_show_phone_book", 0L);

    // 电话会议号码正则列表
    public static List<String> skypeMeetingPhonenumRegexList = JSON.parseArray(
            PreferenceUtil.getString("skype_meeting_phonenum_regex_list", JSON.toJSONString(SkypeMeetingRegex.phoneNumRegexList)), String.class);

    // 电话会议meetingid正则列表
    public static List<String> skypeMeetingConfidRegexList = JSON.parseArray(
            PreferenceUtil.getString("skype_meeting_confid_regex_list", JSON.toJSONString(SkypeMeetingRegex.confIdRegexList)), String.class);

    // 电话会议URL正则列表
    public static List<String> skypeMeetingUrlRegexList = JSON.parseArray(
            PreferenceUtil.getString("skype_meeting_url_regex_list", JSON.toJSONString(SkypeMeetingRegex.urlRegexList)), String.class);

    // 自动拨号连按时间间隔
    public static long autoDialKeyInterval = PreferenceUtil.getLong("auto_dial_key_interval", 600L);

    // 自动拨号逗号等待的时间间隔
    public static long autoCommaWaitInterval = PreferenceUtil.getLong("auto_comma_wait_interval", 3000L);

    // 自动拨号拨号后等待的时间间隔
    public static long autoDialWaitInterval = PreferenceUtil.getLong("auto_dial_wait_interval", 6000L);



    /**
     * Reports the calling flag as stored; nothing in this class changes it.
     */
    public static boolean getCalling() {
        return calling;
    }


    /**
     * VoiceUtils.isVoiceEnabled and ensureVoiceEngine both return true as soon as this is true.
     */
    public static boolean getConnected() {
        return connected;
    }

    /**
     * Contacts show when the phone-contacts preference is on or topmgrShowPhoneContacts is exactly
     * 1; a stored 0 or 2 on its own leaves them hidden.
     */
    public static boolean shouldShowContacts() {
        return PreferenceUtil.isPhoneContactsEnabled() || topmgrShowPhoneContacts == 1;
    }
}
