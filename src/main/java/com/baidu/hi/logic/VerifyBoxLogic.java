/*
 * Loads verification requests (personal and group) from an HTTP service and turns each into
 * display fields. It posts them to the UI through events and builds notification text for the
 * newest one. The unread path runs fetchUnreadCount, parseUnreadMessages and notifyLatestMessage,
 * which may show a notification and update the stored system conversation. The list path runs
 * fetchVerifyList and handleVerifyList, which replaces the shared sysMessages page and, on a first
 * fetch, goes through buildLastMessages and ackMessages. That path reports reads with a socket
 * command and marks the conversation read through markRead. onResponse receives the ack reply and
 * read notices registered in getCommandNames and also ends in markRead.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SystemMessage;
import com.baidu.hi.activities.SystemMsgDetail;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.bean.command.VerifyReadAckCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.VerifyReadAckNotifyResponse;
import com.baidu.hi.bean.response.VerifyReadAckResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.db.holder.ConversationHolder;
import com.baidu.hi.db.ConversationManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.entity.MessageNotification;
import com.baidu.hi.entity.SysMessage;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.widget.MessageBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Description: 公信宝业务逻辑类
 */

public class VerifyBoxLogic implements CommandListener {

    /* 公信宝验证信息列表 */
    private final List<SysMessage> sysMessages = new ArrayList<>();
    /* 会话管理 */
    private final ChatSessionManager messageStore;
    /* 单例模式实现对象，保证是同一个 */
    private static volatile VerifyBoxLogic instance;

    /**
     * 默认构造函数
     */
    public VerifyBoxLogic() {
        // The constructor is public, so instances other than the singleton can exist; each one
        // holds its own sysMessages list.
        messageStore = ChatSessionManager.getInstance();
    }

    public List<SysMessage> getSysMessages() {
        // Returns the live list rather than a copy; handleVerifyList clears and refills it before
        // posting event 12567, so a reader sees the page from the last completed fetch.
        return sysMessages;
    }

    /**
     * 单例
     * @return VerifyBoxLogic
     */
    public static VerifyBoxLogic getInstance() {
        // Double-checked locking on the volatile field, so concurrent first calls still share one
        // instance.
        if (instance == null) {
            synchronized (VerifyBoxLogic.class) {
                if (instance == null) {
                    instance = new VerifyBoxLogic();
                }
            }
        }
        return instance;
    }

    /**
     * The key shared by the system messages of one request (its kind, who asks and who is asked),
     * so that the list keeps one row for a request sent again.
     */
    public String getEqualId(SysMessage sysMessage) {
        // Example: reqType 10001, fromUid 5 and toUid 9 give "10001_5_9".
        return sysMessage.getReqType() + "_" + sysMessage.getFromUid() + "_" + sysMessage.getToUid();
    }

    /**
     * 公共参数
     * @return Map
     */
    private Map<String, String> buildCommonParams() {
        // Both GET requests start from these two query parameters; sendIgnoreMessage builds its
        // own JSON body with the device id instead.
        Map<String, String> params = new HashMap<>();
        params.put("bdid", PreferenceUtil.getDeviceId());
        params.put("version", "1");//API version
        return params;
    }

    /** ----------------------------------  以下是获取公信宝未读消息 ---------------------------------- */

    /**
     * 获取未读数及最新消息
     */
    void fetchUnreadCount() {
        Map<String, String> params = buildCommonParams();
        LogUtil.d("VerifyBoxLogic", "getLatestVBoxMessage params:" + params);

        // A code of 0 means the body carries an "unread" array; any other code is routed to fail,
        // which only logs, so the UI gets no event.
        AsyncHttpClientManager.getInstance().getAsync("https://im-service.example/vbox/get/unreadcount",
                params, null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        JSONObject json = JSON.parseObject(response);
                        LogUtil.d("VerifyBoxLogic", "getLatestVBoxMessage response:" + json);
                        int code = json.getIntValue("code");
                        if (code == 0) {
                            parseUnreadMessages(json.getJSONArray("unread"));
                        } else {
                            fail(code, null);
                        }
                    }

                    @Override
                    public void fail(int code, String s) {
                        LogUtil.e("VerifyBoxLogic", "code-->" + code);
                    }
                });
    }

    /**
     * Sums "unreadcount" over every entry and collects each entry's "last_msg" messages after
     * normalizing them. It sorts the survivors by SysMessage's own ordering and passes the first
     * one, with the total, to notifyLatestMessage. Example: entries with counts 2 and 3 give a
     * total of 5 even if one entry's messages are all filtered out.
     */
    void parseUnreadMessages(JSONArray jSONArray) {
        List<SysMessage> uMessages = new ArrayList<>();
        int totalUnreadCount = 0; // 未读消息总数

        for (int i = 0; i < jSONArray.size(); i++) {
            JSONObject jsonObject = jSONArray.getJSONObject(i);
            totalUnreadCount += jsonObject.getIntValue("unreadcount");
            List<SysMessage> messages = JSONArray.parseArray(jsonObject.getString("last_msg"), SysMessage.class);
            // An entry whose last_msg does not parse is skipped; its unreadcount is still
            // counted.
            if (messages == null) {
                continue;
            }
            List<SysMessage> filterMessages = new ArrayList<>();

            for (SysMessage sysMessage : messages) {
                // 个人消息
                if (jsonObject.getIntValue("type") == 1) {
                    markAsUserMessage(sysMessage);
                } else {
                    // 群消息
                    if (isFinishedByOther(sysMessage)) {
                        // Dropped messages still count toward totalUnreadCount, which was added
                        // before filtering.
                        continue;
                    }
                    applyGroupDisplayType(sysMessage);
                }
                filterMessages.add(sysMessage);
            }
            uMessages.addAll(filterMessages);
        }

        // When every message was skipped or filtered, nothing is shown or stored even if the total
        // is above zero.
        if (!uMessages.isEmpty()) {
            Collections.sort(uMessages);
            notifyLatestMessage(uMessages.get(0), totalUnreadCount);
        }
    }

    /** ----------------------------------  以下是获取公信宝所有消息列表 ---------------------------------- */

    /**
     * 获取公信宝消息列表
     * @param isFirstTime 是否是首次拉取数据
     * @param uStartId 个人消息拉取起始ID
     * @param gStartId 群消息拉取起始ID
     */
    public void fetchVerifyList(final boolean isFirstTime, int uStartId, int gStartId) {
        // While offline the call returns without any event, so a waiting screen gets no answer.
        if (!NetworkUtil.isConnected()) {
            return;
        }
        Map<String, String> params = buildCommonParams();
        params.put("type", "3");
        params.put("u_start_id", String.valueOf(uStartId));  // 个人消息拉取起始ID
        params.put("g_start_id", String.valueOf(gStartId));  // 群消息拉取起始ID
        // Asks for at most 10 messages; the personal and group start ids page independently, and
        // refreshIfVisible starts both at 0 with isFirstTime true.
        params.put("num", "10"); // 本次拉取的消息数量
        AsyncHttpClientManager.getInstance().getAsync("https://im-service.example/vbox/get/verifylist",
                params, null, new HttpCallback() {
                    @Override
                    public void receive(String response) {
                        JSONObject json = JSON.parseObject(response);
                        LogUtil.d("VerifyBoxLogic", "getVBoxMessageList response:" + json);
                        int code = json.getIntValue("code");
                        if (code == 0) {
                            //解析消息，显示到消息列表上
                            JSONObject jsonData = json.getJSONObject("verifylist");
                            handleVerifyList(isFirstTime, jsonData);
                        } else {
                            fail(code, null);
                        }
                    }

                    @Override
                    public void fail(int code, String s) {
                        LogUtil.e("VerifyBoxLogic", "code-->" + code);
                    }
                });
    }

    /**
     * 处理公信宝消息列表
     * @param isFirstTime 是否是首次拉取数据
     * @param jsonData 数据 JSON
     */
    void handleVerifyList(boolean isFirstTime, JSONObject jsonData) {
        // Messages with verType 2 are treated as group requests and filtered; any other verType is
        // normalized as a personal request.
        List<SysMessage> uMessages = new ArrayList<>();
        List<SysMessage> messages = JSON.parseArray(jsonData.getString("result"), SysMessage.class);
        if (messages != null && !messages.isEmpty()) {
            //群消息过滤
            for (SysMessage sysMessage : messages) {
                if (sysMessage.getVerType() == 2) {
                    if (isFinishedByOther(sysMessage)) {
                        continue;
                    }
                    applyGroupDisplayType(sysMessage);
                } else {
                    markAsUserMessage(sysMessage);
                }
                uMessages.add(sysMessage);
            }
            //排序
            Collections.sort(uMessages);
        }

        //首次拉取数据
        if (isFirstTime) {
            // Only a first fetch reports the newest personal and group items as read; later pages
            // do not ack again.
            buildLastMessages(jsonData);
        }

        // Example: group_more is 1, but every group message on the page was finished by someone
        // else, so uMessages is empty and hasMore becomes false, which stops paging.
        boolean hasMore = jsonData.getIntValue("group_more") == 1
                || jsonData.getIntValue("user_more") == 1;
        hasMore = hasMore && !uMessages.isEmpty();
        int nextUStartId = jsonData.getIntValue("next_u_start_id");
        int nextGStartId = jsonData.getIntValue("next_g_start_id");

        //消息列表数据传到页面上
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_first", isFirstTime);
        bundle.putBoolean("hasMore", hasMore);
        bundle.putInt("next_u_start_id", nextUStartId);
        bundle.putInt("next_g_start_id", nextGStartId);
        // The shared list is replaced before the event is sent, so a listener reading
        // getSysMessages on event 12567 sees this page.
        sysMessages.clear();
        sysMessages.addAll(uMessages);
        UIEvent.getInstance().sendBundleEvent(12567, bundle);
    }

    /**
     * 封装最新消息并上报已读
     * @param data 消息列表数据
     */
    private void buildLastMessages(JSONObject data) {
        // Builds minimal messages holding only verType, id and baseMsgId for the newest personal
        // and group items. A pair is added only when both of its fields are present; if reading a
        // value throws, items already added are still acked.
        List<SysMessage> lastMessages = new ArrayList<>();
        try {
            if (data.getLong("u_last_vid") != null && data.getLong("u_basemsgid") != null) {
                //个人最新一条消息对应的 verId
                long verId = data.getLong("u_last_vid");
                long baseMsgId = data.getLong("u_basemsgid");
                SysMessage sysMessage = new SysMessage();
                sysMessage.setVerType(1);
                sysMessage.setId(verId);
                sysMessage.setBaseMsgId(baseMsgId);
                lastMessages.add(sysMessage);
            }
            if (data.getLong("g_last_vid") != null && data.getLong("g_basemsgid") != null) {
                //群最新一条消息对应的 verId
                long verId = data.getLong("g_last_vid");
                long baseMsgId = data.getLong("g_basemsgid");
                SysMessage sysMessage = new SysMessage();
                sysMessage.setVerType(2);
                sysMessage.setId(verId);
                sysMessage.setBaseMsgId(baseMsgId);
                lastMessages.add(sysMessage);
            }
        } catch (Exception e) {
            LogUtil.e("VerifyBoxLogic", "", e);
        }
        // Runs even after an exception; an empty list makes ackMessages do nothing.
        ackMessages(lastMessages);
    }

    //普通消息
    private void markAsUserMessage(SysMessage sysMessage) {
        sysMessage.setVerType(1);
        // Keeps the bits above the low 20 of baseMsgId as the message time; for example 3 << 20,
        // which is 3145728, gives "3".
        sysMessage.setMsgTime(String.valueOf(sysMessage.getBaseMsgId() >> 20));
        //是自己发出去的验证，如果被接受，显示成3；否则显示0
        if (sysMessage.getFromUid() == AccountManager.getInstance().getCurrentImid()) {
            // For the user's own requests only reqType 10001 gets a display type (3 when status is
            // 1, else 0); other kinds keep the value they were parsed with.
            if (sysMessage.getReqType() == 10001) {
                sysMessage.setDisplayType(sysMessage.getStatus() == 1 ? 3 : 0);
            }
        } else {//是自己收到的验证
            // A received request gets display type 5 when the current user's verifyMode is 3,
            // otherwise 2.
            if (AccountManager.getInstance().getCurrentUser().verifyMode == 3) {
                //被添加者
                sysMessage.setDisplayType(5);
            } else {
                //被添加者,调用与添加者有关系的展示文案
                sysMessage.setDisplayType(2);
            }
        }
    }

    //判断是否是其他人已处理的群消息
    private boolean isFinishedByOther(SysMessage sysMessage) {
        // True only for reqType 10003 finished by someone other than the current user; such group
        // messages are hidden from both the unread path and the list.
        return sysMessage.getReqType() == 10003
                && sysMessage.getFinisherUid() != AccountManager.getInstance().getCurrentImid();
    }

    //设置群消息展示文案
    private void applyGroupDisplayType(SysMessage sysMessage) {
        //群消息
        sysMessage.setVerType(2);
        sysMessage.setMsgTime(String.valueOf(sysMessage.getBaseMsgId() >> 20));
        //根据消息类型决定文案
        switch (sysMessage.getReqType()) {
            case 10002:
                sysMessage.setDisplayType(sysMessage.getFromUid() == AccountManager.getInstance()
                        .getCurrentImid() ? 7 : 6);
                break;
            case 10003:
                sysMessage.setDisplayType(8);
                break;
            case 10004:
                sysMessage.setDisplayType(13);
                break;
            case 10005:
                //转让群主消息
                sysMessage.setDisplayType(sysMessage.getFromUid()
                        == AccountManager.getInstance().getCurrentImid() ? 12 : 11);
                break;
            case 10006:
                sysMessage.setDisplayType(9);
                break;
            case 10007:
                sysMessage.setDisplayType(10);
                break;
            case 10008:
                sysMessage.setDisplayType(14);
                break;
            case 10009:
                //通过邀请入群
                sysMessage.setDisplayType(17);
                break;
            default:
                break;
        }
    }

    /**
     * 去除本条验证消息
     * @param verType 验证类型 1表示个人，2表示群
     * @param verId 公信宝验证消息 id
     */
    public void sendIgnoreMessage(final int verType, final long verId) {
        // If a put fails the error is only logged and the request is still sent with the fields
        // already set.
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            jsonObject.put("bdid", PreferenceUtil.getDeviceId());
            jsonObject.put("type", verType);
            jsonObject.put("vid", verId);
        } catch (JSONException e) {
            LogUtil.e("VerifyBoxLogic", "", e);
        }

        AsyncHttpClientManager.getInstance().postJsonObjectAsync("https://im-service.example/vbox/ignore/verifylist",
                jsonObject, null, new HttpCallback() {
            @Override
            public void receive(String response) {
                JSONObject data = JSON.parseObject(response);
                LogUtil.d("VerifyBoxLogic", "sendIgnoreMessage response: " + data);
                int code = data.getIntValue("code");
                String msg = data.getString("msg");
                // Success posts event 12563 with the verId so the row can be removed; a server
                // error posts 12564 with the server's msg, and a transport failure posts 12564
                // with the code as text.
                if (code == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("verId", verId);
                    UIEvent.getInstance().sendBundleEvent(
                            12563, bundle);
                } else {
                    UIEvent.getInstance().sendTextEvent(
                            12564, msg);
                }
            }

            @Override
            public void fail(int code, String s) {
                UIEvent.getInstance().sendTextEvent(
                        12564, code + "");
            }
        });
    }

    /**
     * The unread count is refreshed on every call; the first page of the list is re-fetched only
     * when one of the two system message screens is on top.
     */
    void refreshIfVisible() {
        //拉取公信宝消息列表
        fetchUnreadCount();
        if (BaseBridgeActivity.getTopActivity() instanceof SystemMessage
                || BaseBridgeActivity.getTopActivity() instanceof SystemMsgDetail) {
            //在线期间有新的系统消息push过来，立刻更新本地系统消息列表
            fetchVerifyList(true, 0, 0);
        }
    }

    //显示本地通知
    private void showSystemNotification(SysMessage sysMessage) {
        //后台通知
        DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getCurrentDevice();
        // Because && binds tighter than ||, a notification shows only while online and either the
        // online push switch is open or the current device is null or has status 3.
        if (HiApplication.isOnline() && SettingLogic.getInstance().getOnlinePushSwitch()
                == UserSetDeviceCommand.OnlinePushSwitch.ONLINE_PUSH_OPEN
                || HiApplication.isOnline() && (deviceInfo == null || deviceInfo.status == 3)) {
            MessageNotification messageInfo = new MessageNotification();
            messageInfo.title = HiApplication.context.getString(R.string.system_msg);
            messageInfo.content = buildMessageText(sysMessage);
            // The notification carries the message id, not its baseMsgId.
            messageInfo.msgId = sysMessage.getId();
            //通知栏显示通知
            MessageBox.getInstance().showNotification(messageInfo);
        }
    }

    /**
     * 获取展示文案
     * @param sysMessage SysMessage
     * @return 文案
     */
    String buildMessageText(SysMessage sysMessage) {
        // Picks the person to name from the display type: 0 and 3 use the recipient, 12, 9, 10, 7
        // and 17 use the finisher, and every other type uses the sender.
        long fromUid = sysMessage.getFromUid();
        int status = sysMessage.getStatus();
        String account = sysMessage.getFromAccount();
        String name = sysMessage.getFromName();
        int displayType = sysMessage.getDisplayType();
        String displayContent = "";
        String groupName = "";
        String toDisplay;

        //部分类型显示的是接收方，部分是处理人
        if (displayType == 3 || displayType == 0) {
            fromUid = sysMessage.getToUid();
            name = sysMessage.getToName();
            account = sysMessage.getToAccount();
        } else if (displayType == 12 || displayType == 9 || displayType == 10
                || displayType == 7 || displayType == 17) {
            fromUid = sysMessage.getFinisherUid();
            name = sysMessage.getFinisherName();
            account = sysMessage.getFinisher();
        }

        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        // A literal "null" account, in any letter case, counts as empty.
        if (TextUtils.isEmpty(account) || "null".equalsIgnoreCase(account)) {
            account = "";
        }

        String toName = sysMessage.getToName();
        if (toName == null) {
            toName = "";
        }

        // With both a name and an account the result is "name<account>". Otherwise a contact found
        // by uid replaces both values, and failing that the account alone or "--" is used.
        // Example: empty name, account "a1" and no contact give "a1".
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(account)) {
            name = name + "<" + account + ">";
        } else {
            Contact2 contact = ContactManager3.getInstance().getContact(fromUid);
            if (contact != null) {
                name = contact.getDisplayName(); //显示昵称
                account = contact.baiduId;
            }
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(account)) {
                name = name + "<" + account + ">";
            } else {
                if (TextUtils.isEmpty(name)) {
                    if (!TextUtils.isEmpty(account)) {
                        name = account;
                    } else {
                        name = "--";
                    }
                }
            }
        }

        // Display types with no case, and types 7 and 12 with a status other than 1 or 2, return
        // an empty string.
        switch (displayType) {
            case 1:
            case 3:
                //个人对方同意或添加
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_add_and_agree);
                displayContent = name + toDisplay;
                break;
            case 2:
                //对方未处理，添加或忽略
                toDisplay = HiApplication.context.getResources().getString(R.string.system_content);
                displayContent = name + toDisplay;
                break;
            case 0:
                //个人被拒绝
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_deny_your_request);
                displayContent = name + toDisplay;
                break;
            case 5:
                //个人被添加
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_add_your_request);
                displayContent = name + toDisplay;
                break;
            case 6:
                //被添加进群
                if (sysMessage.getAutoValidate() == 1) {
                    //群自动通过
                    displayContent = HiApplication.context.getResources().getString(R.string
                            .system_group_other_add_success, name, toName);
                } else {
                    // An operator name taken from the message is used as is, while one found
                    // through the contact list gets its account appended; an unknown operator
                    // shows as "--".
                    if (sysMessage.getOpUid() > 0) {
                        String opName = null;
                        String opAccount = null;
                        if (!TextUtils.isEmpty(sysMessage.getOpName())) {
                            opName = sysMessage.getOpName();
                        } else {
                            Contact2 contact = ContactManager3.getInstance().getContact(sysMessage.getOpUid());
                            if (contact != null) {
                                opName = contact.getDisplayName(); //显示昵称
                                opAccount = contact.baiduId;
                            } else {
                                opName = "--";
                            }

                            if (!TextUtils.isEmpty(opAccount)) {
                                opName = opName + "<" + opAccount + ">";
                            }
                        }

                        displayContent = HiApplication.context.getResources()
                                .getString(R.string.system_group_req_add_from_other, opName, name, toName);
                    } else {
                        displayContent = HiApplication.context.getResources()
                                .getString(R.string.system_group_req_add, name, toName);
                    }
                }
                break;
            case 8:
                //退群
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_group_out, toName);
                displayContent = toDisplay;
                break;
            case 7:
                //收到申请的人的处理结果
                if (status == 2) {
                    toDisplay = HiApplication.context.getResources()
                            .getString(R.string.system_group_add_failure, name);
                    displayContent = toDisplay;
                } else if (status == 1) {
                    toDisplay = HiApplication.context.getResources()
                            .getString(R.string.system_group_add_success, name);
                    displayContent = toDisplay;
                }
                break;
            case 9:
                //群系统消息
                groupName = HiApplication.context.getResources()
                        .getString(R.string.system_group_msg2, toName);
                // The chosen person is shown with the "you" string when that uid is the current
                // user.
                name = fromUid == AccountManager.getInstance().getCurrentImid()
                        ? HiApplication.context.getResources().getString(R.string.you) : name;
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_group_msg1, name, groupName);
                displayContent = toDisplay;
                break;
            case 10:
                //群系统消息
                groupName = HiApplication.context.getResources()
                        .getString(R.string.system_group_msg4, toName);
                name = fromUid == AccountManager.getInstance().getCurrentImid()
                        ? HiApplication.context.getResources().getString(R.string.you) : name;
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_group_msg3, name, groupName);
                displayContent = toDisplay;
                break;
            case 11:
                //群主退群，转让给你
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_transfer_to_you, toName);
                displayContent = toDisplay;
                break;
            case 13:
                //解散群
                toDisplay = HiApplication.context.getResources()
                        .getString(R.string.system_disband_group, toName);
                displayContent = toDisplay;
                break;
            case 12:
                //转让群主
                if (status == 2) {
                    toDisplay = HiApplication.context.getResources()
                            .getString(R.string.system_refuse_transfer_request, name, toName);
                    displayContent = toDisplay;
                } else if (status == 1) {
                    toDisplay = HiApplication.context.getResources()
                            .getString(R.string.system_accept_transfer_request, name, toName);
                    displayContent = toDisplay;
                }
                break;
            case 14:
                displayContent = HiApplication.context.getResources()
                        .getString(R.string.system_group_msg6, name, toName);
                break;
            case 15:
                displayContent = HiApplication.context.getResources().getString(R.string.group_sys_msg1)
                        + toName + HiApplication.context.getResources().getString(R.string.group_sys_msg2);
                break;
            case 16:
                groupName = HiApplication.context.getResources().getString(R.string.group);
                toDisplay = HiApplication.context.getResources().getString(R.string.system_quit_group);
                String youReplace = HiApplication.context.getResources().getString(R.string.you);
                name = fromUid == AccountManager.getInstance().getCurrentImid() ? youReplace : name;
                // The quit text is formatted with the group label followed by the group name, and
                // the person's name goes in front.
                displayContent = name + String.format(toDisplay, groupName + toName);
                break;
            case 17:
                //通过邀请入群
                String valRes;
                if (status == 1) {
                    valRes = HiApplication.context.getResources().getString(R.string.agree);
                } else {
                    valRes = HiApplication.context.getResources().getString(R.string.reject);
                }

                // Uses the singleton rather than this instance to join the invited members' names.
                String memberName = getInstance().joinMemberNames(sysMessage.getOpMembers());
                toDisplay = HiApplication.context.getResources().getString(R.string.system_invated_other_into_group,
                        name, valRes, memberName, toName);
                displayContent = toDisplay;
                break;
        }
        return displayContent;
    }

    /**
     * Looks up a contact whenever the name or account is empty; a found contact's display name
     * replaces the name, with its account appended when it has one. Because joinMemberNames always
     * passes a null account, a member's own name survives only when no contact is found, and "--"
     * is used if that name is also empty.
     */
    private String getDisName(String name, String account, long fromUid) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(account)) {
            Contact2 contact = ContactManager3.getInstance().getContact(fromUid);
            if (contact != null) {
                name = contact.getDisplayName(); //显示昵称
                account = contact.baiduId;
            } else if (TextUtils.isEmpty(name)) {
                name = "--";
            }
            if (!TextUtils.isEmpty(account)) {
                name = name + "<" + account + ">";
            }
        } else {
            name = name + "<" + account + ">";
        }

        return name;
    }

    /**
     * 把成员名字信息拼接成一条字符串
     * @param members 成员信息集合
     * @return 成员名字的拼接字符串
     */
    public String joinMemberNames(List<SysMessage.SysMessageMember> members) {
        // Names are separated by "、" with none after the last; a null or empty list gives "".
        StringBuilder memberName = new StringBuilder();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                SysMessage.SysMessageMember sysMessageMember = members.get(i);
                if (i != members.size() - 1) {
                    memberName.append(getDisName(sysMessageMember.getName(), null,
                            sysMessageMember.getUid())).append("、");
                } else {
                    memberName.append(getDisName(sysMessageMember.getName(),
                            null, sysMessageMember.getUid()));
                }
            }
        }
        return memberName.toString();
    }

    /**
     * 消息已读上报
     * @param messages 消息列表
     */
    void ackMessages(List<SysMessage> messages) {
        // Reports every message in one command, then marks the conversation read up to the largest
        // baseMsgId without waiting for the reply. Example: baseMsgIds 100 and 250 give 250.
        if (!messages.isEmpty()) {
            long fromUid = AccountManager.getInstance().getCurrentImid();
            VerifyReadAckCommand command = new VerifyReadAckCommand(fromUid, messages);
            NetworkManager.getInstance().send(command);
            long baseMsgId = 0;
            for (SysMessage sysMessage : messages) {
                baseMsgId = baseMsgId < sysMessage.getBaseMsgId() ? sysMessage.getBaseMsgId() : baseMsgId;
            }
            //更新已读
            markRead(0, baseMsgId);
        }
    }


    /**
     * 通知最新一条消息
     */
    private void notifyLatestMessage(SysMessage sysMessage, final int totalUnreadCount) {
        if (sysMessage != null) {
            ConversationHolder holder = ConversationHolder.newInstance();
            ConversationManager.getInstance().queryConversation(1L, 0,
                    new String[]{"_id", "msg_key_one", "unread_count"}, holder);
            // Updates only when no conversation row exists (id -1 or below) or this message is
            // newer than the stored msgKeyOne, so fetching the same latest message again neither
            // notifies nor rewrites it.
            if (holder.getValue().getId() <= -1L || sysMessage.getBaseMsgId() > holder.getValue().getMsgKeyOne()) {
                // A zero total still updates the stored conversation, but shows no notification.
                if (totalUnreadCount > 0) {
                    showSystemNotification(sysMessage);
                }
                messageStore.updateSystemMessage(sysMessage, totalUnreadCount);
            }
        }
    }

    /**
     * Every caller passes 0 for maxRead, which clears the unread count; when no conversation row
     * exists nothing is written and event 37 is not sent.
     */
    private void markRead(int maxRead, long latestBaseMsgId) {
        ConversationHolder holder = ConversationHolder.newInstance();
        ConversationManager.getInstance().queryConversation(1L, 0,
                new String[]{"_id"}, holder);
        if (holder.getValue().getId() > -1L) {
            holder.putUnreadCount(maxRead).putMsgKeyOne(latestBaseMsgId);
            ConversationManager.getInstance().update(holder);
            UIEvent.getInstance().sendEvent(37);
        }
    }

    /**
     * 处理已读上报及已读通知的响应
     * @param response 响应
     * @param requestCommand 请求命令
     */
    @Override
    public void onResponse(BaseResponse response, BaseCommand3 requestCommand) {
        if (response instanceof VerifyReadAckResponse) {
            // Only a code of 200 counts as success, and either outcome is just logged; the local
            // read state was already set in ackMessages.
            if (((VerifyReadAckResponse) response).code == 200) {
                LogUtil.d("VerifyBoxLogic", "上报成功");
            } else {
                LogUtil.d("VerifyBoxLogic", "上报失败");
            }
        } else if (response instanceof VerifyReadAckNotifyResponse) {
            LogUtil.d("VerifyBoxLogic", "VerifyReadAckNotifyResponse");
            // A read notice updates the local read state up to the notice's lastBaseMsgId.
            markRead(0, ((VerifyReadAckNotifyResponse) response).lastBaseMsgId);
        }
    }

    /**
     * Nothing needs doing when a command is sent.
     */
    @Override
    public void onCommandSent(BaseCommand3 command) {

    }

    @Override
    public List<String> getCommandNames() {
        List<String> commandList = new ArrayList<>();
        // Both the ack reply and the read notice must be registered here, or onResponse
        // never receives them.
        commandList.add(VerifyReadAckCommand.getCommandName()); // 上报
        commandList.add(VerifyReadAckCommand.getNotifyCommandName()); // 已读通知
        return commandList;
    }

}
