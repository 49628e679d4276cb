/*
 * Keeps the client's dynamic settings in step with the server's. Registered for three config
 * command types, it handles a successful reply by storing the raw config JSON, passing it to the
 * HTTP client's host replacement and parsing the response XML into a ConfigNode tree. saveConfig
 * then reads a fixed series of sections from that tree into PreferenceUtil and, for voip and pstn,
 * into static fields of VoipTimeouts and CallSession. requestConfig sends the locally stored
 * config version with each request. getRiskText and getRiskHint read risk-message text back out of
 * stored or passed-in config. The constructor adds the listener, so nothing is handled until
 * getInstance is first called.
 */
package com.baidu.hi.logic;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.ConfigNotifyCommand;
import com.baidu.hi.bean.command.ConfigPushCommand;
import com.baidu.hi.bean.command.GetConfigCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.ConfigResponse;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.config.ConfigNode;
import com.baidu.hi.config.ConfigParser;
import com.baidu.hi.entity.RiskMessage;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.entities.CallSession;
import com.baidu.hi.voice.utils.VoipTimeouts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 服务端动态配置，根据服务端返回的数据，更新客户端的参数逻辑
 *
 */
public class DynamicConfigLogic implements CommandListener {
    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference before construction has finished.
     */
    private static volatile  DynamicConfigLogic sInstance;

    /**
     * Registers with the dispatcher as a side effect of construction. Because getInstance builds
     * at most one instance, the listener is added only once.
     */
    private DynamicConfigLogic() {
        NetworkManager.getInstance().getDispatcher().addListener(this);
    }

    /**
     * The first null check avoids locking on every call; the second, under the class lock, stops
     * two threads that both saw null from each creating an instance.
     */
    public static DynamicConfigLogic getInstance() {
        if (sInstance == null) {
            synchronized (DynamicConfigLogic.class) {
                if (sInstance == null) {
                    sInstance = new DynamicConfigLogic();
                }
            }
        }
        return sInstance;
    }

    @Override
    public List<String> getCommandNames() {
        // A new list is built on each call. These three command types are the ones whose replies
        // the dispatcher routes to onResponse.
        List<String> commandTypes = new ArrayList<String>();
        commandTypes.add(GetConfigCommand.getCommandType());
        commandTypes.add(ConfigNotifyCommand.getCommandType());
        commandTypes.add(ConfigPushCommand.getCommandType());
        return commandTypes;
    }

    @Override
    public void onCommandSent(BaseCommand3 command) {

    }

    @Override
    public void onResponse(@NonNull BaseResponse response, BaseCommand3 command) {
        // Only 200 applies new config and 210 only logs. Any other code is ignored with no log and
        // no retry.
        if (response.code == 200) {
            if (response instanceof ConfigResponse) {
                // Responses whose XML is longer than 20000 characters are dropped whole: neither
                // the JSON, the host replacement nor any parsed section is updated.
                if (response.getXml().length() <= 20000) {
                    // The JSON and host replacement are written before the XML is parsed, so they
                    // are updated even if saveConfig later finds the tree invalid or stops on a
                    // bad number.
                    PreferenceUtil.saveDynamicConfigJson(((ConfigResponse) response).configJson);
                    AsyncHttpClientManager.getInstance().setHostReplacement(((ConfigResponse) response).configJson);
                    saveConfig(response.getXml());
                }
            }
        } else if (response.code == 210) {
            // Logs the response class name so it is clear which of the three commands reported
            // that the local copy is latest.
            LogUtil.d("ConfigLogic","Local " + response.getClass().getSimpleName() + " is latest");
        }
    }


    /**
     * 动态配置
     */
    void requestConfig(long logId) {
        // Sends the locally stored config version with the request, and the caller's logId is
        // attached to the command.
        String configVersion = PreferenceUtil.getConfigVersion();
        GetConfigCommand command = new GetConfigCommand(configVersion);
        command.setLogId(logId);
        NetworkManager.getInstance().send(command);
    }

    /**
     * 解析并保存当前配置
     *
     * @param json 当前配置Json
     */
    private void saveConfig(String json) {
        // Null or empty XML returns at once, so no event is sent and no section is touched.
        if (TextUtils.isEmpty(json)) return;
        ConfigParser parser = new ConfigParser();
        ConfigNode config = parser.parse(json);
        // Only a non-null tree that passes isValid is applied. The UI event is sent once per
        // applied config, before any section is written.
        if (config != null && config.isValid()) {
            UIEvent.getInstance().sendEvent(262145);

            // Sections run in this order and share one catch. A NumberFormatException in one
            // section skips every later one while keeping what earlier sections wrote; for
            // example, a bad voip value leaves hchat, risk_msg and pstn unchanged. Other exception
            // types are not caught here.
            try {
                saveMsgCancel(config);  // 撤销消息
                saveRelay(config);      // 转发消息
                saveLuckyMoney(config); // 红包
                saveF2f(config);        // 面对面
                saveUnitySearch(config); // 百科联合查询
                saveGroupFile(config);   // 群文件
                saveBos(config);        // 个人文件
                saveVoip(config);        // voip
                saveHchat(config);      // 单聊聊天列表、消息列表数量限制
                saveRiskMsg(config);    // 风险消息
                savePstn(config);
            } catch (NumberFormatException e) {
                LogUtil.e("ConfigLogic", "save dynamic config error", e);
            }
        }
    }

    /**
     * A missing msg_cancel section leaves the stored config as it was.
     */
    private void saveMsgCancel(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode msgCancel = config.getChild("msg_cancel");
        if (msgCancel != null) {
            PreferenceUtil.MsgCancelConfig cancelConfig = new PreferenceUtil.MsgCancelConfig();
            // time_limit is saved without a range check, unlike the lucky money and hchat values.
            cancelConfig.timeLimit = msgCancel.getInt("time_limit");

            PreferenceUtil.saveMsgCancelConfig(cancelConfig);
        }
    }

    private void saveRelay(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode relay = config.getChild("relay");
        if (relay == null) return;

        // pic_due_days is stored as read, with no positivity check.
        int picDueDays = relay.getInt("pic_due_days");
        PreferenceUtil.putInt("pic_due_days", picDueDays);
    }

    // 红包
    private void saveLuckyMoney(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode luckyMoney = config.getChild("luckymoney");
        if (luckyMoney == null) return;

        // Each of the five limits is handled on its own: a value above zero is saved, and zero or
        // a negative value keeps the previously stored limit. For example, total 0 and person 200
        // updates only the person limit.
        int luckyTotalMoneyLimit = luckyMoney.getInt("total_money_limit");
        if (luckyTotalMoneyLimit > 0) {
            PreferenceUtil.setLuckyTotalMoneyLimit(luckyTotalMoneyLimit);
        }

        int luckyPersonMoneyLimit = luckyMoney.getInt("person_money_limit");
        if (luckyPersonMoneyLimit > 0) {
            PreferenceUtil.setLuckyPersonMoneyLimit(luckyPersonMoneyLimit);
        }

        int luckyRandomCountLimit = luckyMoney.getInt("random_count_limit");
        if (luckyRandomCountLimit > 0) {
            PreferenceUtil.setLuckyRandomCountLimit(luckyRandomCountLimit);
        }

        int luckyLikeCountLimit = luckyMoney.getInt("like_count_limit");
        if (luckyLikeCountLimit > 0) {
            PreferenceUtil.setLuckyLikeCountLimit(luckyLikeCountLimit);
        }

        int luckyLikePersonMoneyMin = luckyMoney.getInt("like_person_money_min");
        if (luckyLikePersonMoneyMin > 0) {
            PreferenceUtil.setLuckyLikePersonMoneyMin(luckyLikePersonMoneyMin);
        }
    }

    // 面对面
    private void saveF2f(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode f2f = config.getChild("f2f");
        if (f2f == null) return;

        // active_time is saved only when positive, so 0 keeps the old value.
        int f2fActiveTime = f2f.getInt("active_time");
        if (f2fActiveTime > 0) {
            PreferenceUtil.setF2fActiveTime(f2fActiveTime);
        }
    }

    // 联合搜索
    private void saveUnitySearch(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode unitySearch = config.getChild("unitysearch");
        if (unitySearch == null) return;

        // topic_switch is saved only when positive, so a value of 0 cannot turn the stored switch
        // off from here.
        int topicSwitch = unitySearch.getInt("topic_switch");
        if (topicSwitch > 0) {
            PreferenceUtil.setUnityTopicSwitch(topicSwitch);
        }
    }

    private void saveGroupFile(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode groupFile = config.getChild("groupfile");
        if (groupFile == null) return;
        // The group file size limit is read as a long and stored with no range check, then logged.
        long max_file_size = groupFile.getLong("max_file_size");
        PreferenceUtil.putLong("KEY_FILE_MAX_SIZE_GROUP", max_file_size);
        LogUtil.d("ConfigLogic", "groupMaxFileSize=" + max_file_size);
    }

    private void saveBos(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode bos = config.getChild("bos");
        if (bos == null) return;
        // Same handling as the group limit, but stored under the personal file size key.
        long max_user_file_size = bos.getLong("max_user_file_size");
        PreferenceUtil.putLong("KEY_FILE_MAX_SIZE_DOUBLE", max_user_file_size);
        LogUtil.d("ConfigLogic","userMaxFileSize=" + max_user_file_size);
    }

    private void saveVoip(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode voip = config.getChild("voip");
        if (voip == null) return;

        // Every value is read and assigned before anything is persisted. A NumberFormatException
        // part-way through leaves some VoipTimeouts fields changed in memory and no VoIP
        // preference written. The *_timeout values arrive in seconds and are scaled to
        // milliseconds, so 30 becomes 30000. The product is int arithmetic and is only widened
        // when stored with putLong, so inputs above about 2147483 seconds overflow. Unlike the
        // lucky money and hchat sections, zero or negative values are applied as they are.
        VoipTimeouts.dualOutcomingTimeout = voip.getInt("dual_voip_outcoming_timeout") *1000;
        VoipTimeouts.multiOutcomingTimeout = voip.getInt("multi_voip_outcoming_timeout") *1000;
        VoipTimeouts.forwardPstnWaitTimeout = voip.getInt("voip_forward_pstn_wait_timeout") *1000;
        VoipTimeouts.pstnOutcomingTimeout = voip.getInt("pstn_outcoming_timeout") *1000;
        VoipTimeouts.dualIncomingTimeout = voip.getInt("dual_voip_incoming_timeout") *1000;
        VoipTimeouts.multiIncomingTimeout = voip.getInt("multi_voip_incoming_timeout") *1000;


        VoipTimeouts.multiOnlyOneTimeout = voip.getInt("multi_voip_onlyone_timeout")*1000;
        VoipTimeouts.waitCallingReceiptTimeout = voip.getInt("wait_calling_receipt_timeout")*1000;

        // UDP ping/pong相关配置
        VoipTimeouts.udpPingPkgTimeoutMs = voip.getInt("udp_ping_pkg_timeout_ms");
        VoipTimeouts.udpPingPkgMaxNum = voip.getInt("udp_ping_pkg_max_num");
        // Port and server lists are kept as the raw strings from config; nothing here splits or
        // checks them.
        VoipTimeouts.udpPingPortList = voip.getString("udp_ping_port_list");
        VoipTimeouts.rtpPkgMaxInterval = voip.getInt("rtp_pkg_max_interval");

        // NM
        VoipTimeouts.clientMediaTimeout = voip.getInt("client_media_timeout")*1000;
        VoipTimeouts.clientMediaTimeout2 = voip.getInt("client_media_timeout2")*1000;
        VoipTimeouts.mediaServerIpList = voip.getString("media_server_ip_list");

        // 创建群音视频
        VoipTimeouts.topmgrShowDialPanel = voip.getInt("voip_topmgr_show_dial_panel");
        VoipTimeouts.topmgrShowPhoneContacts = voip.getInt("voip_topmgr_show_phone_contacts");
        VoipTimeouts.topmgrShowPhoneBook = voip.getInt("voip_topmgr_show_phone_book");

        // The duo forward wait is scaled from seconds like the other timeouts, so 45 becomes
        // 45000.
        VoipTimeouts.forwardPstnWaitTimeoutDuo = voip.getInt("voip_forward_pstn_wait_timeout_duo") * 1000;
        // The conference member limit is a static field on CallSession rather than VoipTimeouts,
        // and it is persisted with putInt.
        CallSession.maxConfMembers = voip.getInt("multi_conf_max_members");

        // Preference keys match the config key names, so the stored values can be matched to their
        // config source by key.
        PreferenceUtil.putLong("dual_voip_outcoming_timeout", VoipTimeouts.dualOutcomingTimeout);
        PreferenceUtil.putLong("multi_voip_outcoming_timeout", VoipTimeouts.multiOutcomingTimeout);
        PreferenceUtil.putLong("voip_forward_pstn_wait_timeout", VoipTimeouts.forwardPstnWaitTimeout);
        PreferenceUtil.putLong("pstn_outcoming_timeout", VoipTimeouts.pstnOutcomingTimeout);
        PreferenceUtil.putLong("dual_voip_incoming_timeout", VoipTimeouts.dualIncomingTimeout);
        PreferenceUtil.putLong("multi_voip_incoming_timeout", VoipTimeouts.multiIncomingTimeout);

        PreferenceUtil.putLong("udp_ping_pkg_timeout_ms", VoipTimeouts.udpPingPkgTimeoutMs);
        PreferenceUtil.putInt("udp_ping_pkg_max_num", VoipTimeouts.udpPingPkgMaxNum);
        PreferenceUtil.putInt("rtp_pkg_max_interval", VoipTimeouts.rtpPkgMaxInterval);
        PreferenceUtil.putString("udp_ping_port_list", VoipTimeouts.udpPingPortList);
        PreferenceUtil.putLong("multi_voip_onlyone_timeout", VoipTimeouts.multiOnlyOneTimeout);
        PreferenceUtil.putLong("wait_calling_receipt_timeout", VoipTimeouts.waitCallingReceiptTimeout);

        PreferenceUtil.putLong("client_media_timeout", VoipTimeouts.clientMediaTimeout);
        PreferenceUtil.putLong("client_media_timeout2", VoipTimeouts.clientMediaTimeout2);
        PreferenceUtil.putString("media_server_ip_list", VoipTimeouts.mediaServerIpList);

        PreferenceUtil.putLong("voip_topmgr_show_dial_panel", VoipTimeouts.topmgrShowDialPanel);
        PreferenceUtil.putLong("voip_topmgr_show_phone_contacts", VoipTimeouts.topmgrShowPhoneContacts);
        PreferenceUtil.putLong("voip_topmgr_show_phone_book", VoipTimeouts.topmgrShowPhoneBook);

        PreferenceUtil.putLong("voip_forward_pstn_wait_timeout_duo", VoipTimeouts.forwardPstnWaitTimeoutDuo);

        PreferenceUtil.putInt("multi_conf_max_members", CallSession.maxConfMembers);
    }

    @VisibleForTesting
    protected void savePstn(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode pstn = config.getChild("pstn");
        if (pstn == null) return;

        // Each regex list is changed only when its node is present, and empty texts are skipped
        // while the list is built.
        ConfigNode numRegexsObj = pstn.getChild("skype_meeting_phonenum_regex_list");
        if (numRegexsObj != null) {
            List<String> skypeNumRegexsTemp = new ArrayList<>(numRegexsObj.getChildren().size());
            for (ConfigNode e : numRegexsObj.getChildren()) {
                String regex = e.getText();
                if (!TextUtils.isEmpty(regex)) {
                    skypeNumRegexsTemp.add(regex);
                }
            }

            // Unlike the confid and url lists, this list is assigned even when empty, so a node
            // whose entries are all empty clears the phone number patterns.
            VoipTimeouts.skypeMeetingPhonenumRegexList = skypeNumRegexsTemp;
            // The list is persisted as a JSON array string, for example two patterns a and b
            // become ["a","b"].
            PreferenceUtil.putString("skype_meeting_phonenum_regex_list", JSON.toJSONString(VoipTimeouts.skypeMeetingPhonenumRegexList));
        }

        ConfigNode idRegexsObj = pstn.getChild("skype_meeting_confid_regex_list");
        if (idRegexsObj != null) {
            List<String> skypeIdRegexsTemp = new ArrayList<>(idRegexsObj.getChildren().size());
            for (ConfigNode e : idRegexsObj.getChildren()) {
                String regex = e.getText();
                if (!TextUtils.isEmpty(regex)) {
                    skypeIdRegexsTemp.add(regex);
                }
            }

            // An empty result keeps the previous confid patterns in memory and in preferences.
            if (!skypeIdRegexsTemp.isEmpty()) {
                VoipTimeouts.skypeMeetingConfidRegexList = skypeIdRegexsTemp;
                PreferenceUtil.putString("skype_meeting_confid_regex_list", JSON.toJSONString(VoipTimeouts.skypeMeetingConfidRegexList));
            }
        }

        ConfigNode urlRegexsObj = pstn.getChild("skype_meeting_url_regex_list");
        if (urlRegexsObj != null) {
            List<String> skypeUrlRegexsTemp = new ArrayList<>(urlRegexsObj.getChildren().size());
            for (ConfigNode e : urlRegexsObj.getChildren()) {
                String regex = e.getText();
                if (!TextUtils.isEmpty(regex)) {
                    skypeUrlRegexsTemp.add(regex);
                }
            }

            // An empty result keeps the previous url patterns.
            if (!skypeUrlRegexsTemp.isEmpty()) {
                VoipTimeouts.skypeMeetingUrlRegexList = skypeUrlRegexsTemp;
                PreferenceUtil.putString("skype_meeting_url_regex_list", JSON.toJSONString(VoipTimeouts.skypeMeetingUrlRegexList));
            }
        }

        ConfigNode dialKeyObj = pstn.getChild("auto_dial_key_interval");
        if (dialKeyObj != null) {
            // Long.parseLong throws NumberFormatException for null, empty or non-numeric text.
            // That stops the remaining pstn intervals and is caught in saveConfig, and since pstn
            // is the last section nothing else is skipped.
            VoipTimeouts.autoDialKeyInterval = Long.parseLong(dialKeyObj.getText());
            PreferenceUtil.putLong("auto_dial_key_interval", VoipTimeouts.autoDialKeyInterval);
        }

        ConfigNode commaObj = pstn.getChild("auto_comma_wait_interval");
        if (commaObj != null) {
            VoipTimeouts.autoCommaWaitInterval = Long.parseLong(commaObj.getText());
            PreferenceUtil.putLong("auto_comma_wait_interval", VoipTimeouts.autoCommaWaitInterval);
        }

        ConfigNode dialObj = pstn.getChild("auto_dial_wait_interval");
        if (dialObj != null) {
            VoipTimeouts.autoDialWaitInterval = Long.parseLong(dialObj.getText());
            PreferenceUtil.putLong("auto_dial_wait_interval", VoipTimeouts.autoDialWaitInterval);
        }
    }

    /**
     * 保存单聊聊天列表、消息列表数量限制
     * @param config hchat相关配置
     * @throws NumberFormatException 处理数字时的异常
     */
    private void saveHchat(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode hchat = config.getChild("hchat");
        if (hchat == null) return;

        // Both hchat limits are saved only when positive, so zero or a negative value keeps what
        // is stored.
        int maxMobile = hchat.getInt("hchat_list_max_num_mobile");
        if (maxMobile > 0) {
            PreferenceUtil.setHchatListMaxNumMobile(maxMobile);
        }

        int batchCount = hchat.getInt("batch_get_count");
        if (batchCount > 0) {
            PreferenceUtil.setBatchGetCount(batchCount);
        }
    }

    private void saveRiskMsg(@NonNull ConfigNode config) throws NumberFormatException {
        ConfigNode riskMessages = config.getChild("risk_msg");
        if (riskMessages == null) return;
        // The risk section is stored as its toString text. getRiskText later passes this text back
        // through ConfigParser, so it depends on that text parsing again.
        PreferenceUtil.saveRiskMsgJson(riskMessages.toString());
    }

    /**
     * 根据类型获取对应类型的风险消息（如果存在）
     * @param riskType 风险消息的类型
     * @param isAuthor 是否是自己的消息
     * @return 需要展示的风险消息，不存在返回空
     */
    @NonNull
    public String getRiskText(@NonNull String riskType, boolean isAuthor) {

        // The stored text is re-read and re-parsed on every call; nothing is cached.
        String riskJson = PreferenceUtil.getRiskMsgJson();
        List<RiskMessage> riskMessages = parseRiskMessages(riskJson);

        if (riskMessages != null) {
            for (RiskMessage riskMessage : riskMessages) {
                // The first entry with a matching type wins, and later entries with the same type
                // are never read.
                if (riskType.equals(riskMessage.getType())) {
                    Locale locale = HiApplication.getAppLocale();
                    // Only exactly zh or zh_CN picks the Chinese text; any other locale, for
                    // example zh_TW, gets the English text.
                    if (Locale.CHINESE.equals(locale) || Locale.CHINA.equals(locale)) {
                        return isAuthor ? riskMessage.getChineseSendText() : riskMessage.getChineseRecvText();
                    } else {
                        return isAuthor ? riskMessage.getEnglishSendText() : riskMessage.getEnglishRecvText();
                    }

                }
            }
        }
        // Reached when nothing is stored, parsing fails or no type matches, so callers get an
        // empty string rather than null.
        return "";
    }

    @Nullable
    @VisibleForTesting
    protected List<RiskMessage> parseRiskMessages(@Nullable String riskJson) {
        List<RiskMessage> riskMessages = null;
        // Every exception from parsing or building RiskMessage objects is caught and logged, and
        // null is returned in that case.
        try {
            ConfigParser parser = new ConfigParser();
            ConfigNode config = parser.parse(riskJson);
            // An invalid tree also yields null, which getRiskText treats the same as no stored
            // risk messages.
            if (config != null && config.isValid()) {
                riskMessages = RiskMessage.parse(config);
            }
        } catch (Exception e) {
            LogUtil.e("ConfigLogic","risk_msg error:", e);
        }
        return riskMessages;
    }

    /**
     * 根据风险提醒类型，获取对应的文案
     * @param configJson 风险提醒总配置
     * @param isSend 是否是发送的
     * @return 对应类型的文案
     */
    @Nullable
    public String getRiskHint(@Nullable String configJson, boolean isSend) {
        // There is no try/catch here, so anything ConfigParser.parse throws reaches the caller,
        // and the tree is used without the isValid check made in parseRiskMessages.
        String hint = null;
        ConfigParser parser = new ConfigParser();
        ConfigNode riskConfig = parser.parse(configJson);
        if (riskConfig != null) {
            ConfigNode riskHint = riskConfig.getChild("risk");
            if (riskHint != null) {
                // isSend picks send_hint and otherwise recv_hint. The result is null when there is
                // no parsed tree or no risk child.
                hint = riskHint.getString(isSend ? "send_hint" : "recv_hint");
            }
        }
        return hint;
    }

}
