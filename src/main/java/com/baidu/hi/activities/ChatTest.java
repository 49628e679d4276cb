/*
 * Builds a screen that shows a fixed list of sample chat messages and a popup card built from a
 * fixed invitation text, with no network traffic. The base activity's setup hooks do the work: the
 * views are looked up, a fake current user is installed, and then nine hand-written notification
 * responses are built, each a header map plus an XML body. These responses go through the
 * notification and chat managers into a list adapter. On each resume a popup card is rebuilt from
 * the constant text and anchored to the edit field, and the last popup shown is dismissed before
 * the activity is destroyed.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.VisibleForTesting;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.R;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.MsgNotifyResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.adapter.ChatListAdapter;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.ChatMessage;
import com.baidu.hi.entity.ChatMessage2;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.ChatManager;
import com.baidu.hi.logic.NotificationLogic;
import com.baidu.hi.utils.SkypeUtils;
import com.baidu.hi.widget.ChatEditText;
import com.baidu.hi.widget.ChatListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that renders a fixed set of sample chat messages.
 */
@VisibleForTesting
public class ChatTest extends BaseActivity {

    /**
     * Receives the adapter built in setDataToList, so it must already be looked up when that
     * method runs.
     */
    private ChatListView chatListView;
    /**
     * Anchor view for the popup card and the target of the posted runnable in onResume; it is null
     * until initView runs.
     */
    ChatEditText chatEditText;

    /**
     * Holds only the most recent popup; dismissPopup and onDestroy act on this reference alone.
     */
    public PopupWindow popupWindow;

    /**
     * Multi-line invitation text that is handed to the card builder on every resume; nothing else
     * reads it.
     */
    private static final String skype = "Join by Phone \n(010)55500001,, 5527827#\n(0755)55500003,, 5527827#\nFind a local number\n\nhttps://meet.example/meetinghost/N5W167NW";


    /**
     * Turns on window flags only; views and data are handled by the later setup hooks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, ignores cheek presses, shows the window over the lock screen,
        // dismisses a non-secure keyguard and turns the screen on. The sample list can then be
        // viewed straight away on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Layout that must hold the chat_listview and chatEditContent ids; initView casts both without
     * a null check.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat_test;
    }

    @Override
    protected void initView(Context context) {
        // The casts throw ClassCastException if the layout ids point at other view types.
        chatListView = (ChatListView) findViewById(R.id.chat_listview);
        chatEditText = (ChatEditText) findViewById(R.id.chatEditContent);
    }

    /**
     * No handler is supplied, so this screen does no message-based work of its own; the popup's
     * handler is created separately in onResume.
     */
    @Override
    protected Handler initHandler() {
        return null;
    }

    /**
     * Deliberately empty; the list and edit field get no listeners here.
     */
    @Override
    protected void initListener(Context context) {
    }

    /**
     * Installs a fake account and then fills the list; the fixed order means the account is set
     * before any sample message is converted.
     */
    @Override
    protected void initParam(Context context) {
        // A fresh UserInfo2 is built on every call, so each run replaces the current user rather
        // than changing an older one.
        UserInfo2 user = new UserInfo2();
        user.imid = 123L;
        user.account = "accounttest";
        user.setCorpId(1L);
        user.setPrimaryFlag(true);
        user.setSecondaryFlag(true);
        // Sets the global current user on the AccountManager singleton; this lasts past this
        // activity.
        AccountManager.getInstance().setCurrentUser(user);
        // Dereferences chatListView, so initView must have run before this hook.
        setDataToList();
    }

    /**
     * Rebuilds the popup card on every resume, including the first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Posting to the edit field defers the work until the view's queue runs it after this
        // resume pass. By then the anchor view is attached and can host a popup.
        chatEditText.post(new Runnable() {
            @Override
            public void run() {
                // A handler on the main looper is passed to the builder; only the returned
                // Message's data bundle is used below.
                Message msg = SkypeUtils.buildSkypeCardMessage(new Handler(getMainLooper()), skype);
                // A new popup is created on every resume, and its reference replaces the one
                // stored in popupWindow after the earlier popup is dismissed.
                dismissPopup();
                // The null arguments are passed as they are; the bundle from the built message
                // carries the card content, and chatEditText is the anchor.
                popupWindow = SkypeUtils.showSkypeCardPopup(null, msg.getData(), ChatTest.this, null, chatEditText);
            }
        });
    }

    /**
     * Dismisses first so that a popup still showing is not left attached to a window that is going
     * away; Android reports such a popup as a leaked window.
     */
    @Override
    protected void onDestroy() {
        dismissPopup();
        super.onDestroy();
    }

    /**
     * Safe to call at any time: the null check covers a resume whose posted runnable has not run
     * yet, and isShowing skips a popup that is already closed.
     */
    private void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Builds nine messages in a fixed order: two name cards, four topic messages, then three
     * meeting invitation cards. That order is the order handed to the converters.
     */
    private void setDataToList() {

        List<ChatMessage2> message2List = new ArrayList<>();

        // Each response pairs a fresh header map from initHead with an XML body; MsgNotifyResponse
        // turns the pair into a ChatMessage2 through its message field.
        BaseResponse response = new BaseResponse();
        response.setHead(initHead());
        // The two name-card bodies are identical except for the cardtype attribute, 6 here and 2
        // in the next one, so the list shows both card layouts side by side.
        response.setBody("<msg><font c=\"0\" b=\"0\" i=\"0\" n=\"宋体\" ul=\"0\" s=\"10\" cs=\"134\" /><text c=\"\" cfn=\"4\"><namecard cardtype=\"6\" id=\"1601631\"><title c=\"1231231231231\" /><digest c=\"1601631\" /><head md5=\"\" t=\"0\" url=\"\" thumbdata=\"\" /></namecard></text><text c=\"推荐了一张名片，请安装新版ExampleIM查看 \" cfn=\"999\" /><url ref=\"http://im.example/upgrade?t=namecard\" c=\"http://im.example/upgrade?t=namecard\" t=\"2\" cfn=\"999\" /></msg>");
        message2List.add(new MsgNotifyResponse(response).message);

        // Same header and namecard id as the first message; only cardtype differs.
        BaseResponse response2 = new BaseResponse();
        response2.setHead(initHead());
        response2.setBody("<msg><font c=\"0\" b=\"0\" i=\"0\" n=\"宋体\" ul=\"0\" s=\"10\" cs=\"134\" /><text c=\"\" cfn=\"4\"><namecard cardtype=\"2\" id=\"1601631\"><title c=\"1231231231231\" /><digest c=\"1601631\" /><head md5=\"\" t=\"0\" url=\"\" thumbdata=\"\" /></namecard></text><text c=\"推荐了一张名片，请安装新版ExampleIM查看 \" cfn=\"999\" /><url ref=\"http://im.example/upgrade?t=namecard\" c=\"http://im.example/upgrade?t=namecard\" t=\"2\" cfn=\"999\" /></msg>");
        message2List.add(new MsgNotifyResponse(response2).message);

        // 组织话题消息
        BaseResponse responseTopic1 = new BaseResponse();
        responseTopic1.setHead(initHead());
        // Body layout: the contents block declares items with ids, and each engine element refers
        // back to those ids. This body offers three engines, hi-rm-2, hi-rm and linear, and ends
        // with trailing plain text and url segments.
        responseTopic1.setBody("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\"【话题】你收到一条群应用消息\"><contents><img id=\"TI\" md5=\"\" url=\"https://st0.im.example/static/topic.png\" /><text id=\"1\" c=\"测试\" /><text id=\"2\" c=\"测试\" /><text id=\"c1\" c=\"【话题】消息，请\" /><text id=\"c3\" c=\"查看\" /><text id=\"S\" c=\"GroupChildTopicCreate\" /><url id=\"3\" c=\"查看话题\"><selector platform=\"0\" ref=\"https://topics.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://topics.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><url id=\"c2\" c=\"下载新版ExampleIM\"><selector platform=\"0\" ref=\"https://im.example/upgrade?t=groupmsg\" open_type=\"N\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"hi-rm-2\" v=\"1\"><top_bar><image id=\"TI\" /><title type=\"app_info\" id=\"A\" /></top_bar><content_container><title id=\"1\" /><content><main_content id=\"2\" /></content></content_container><click_url id=\"3\" /><bottom_bar><action_url id=\"3\" /></bottom_bar></engine><engine t=\"hi-rm\" v=\"2\"><title id=\"1\" /><content id=\"2\" /><click_url id=\"3\" /><actions_bar><app_info id=\"A\" /><actions><action_url id=\"3\" /></actions></actions_bar></engine><engine t=\"linear\" v=\"1\"><item id=\"c1\" /><item id=\"c2\" /><item id=\"c3\" /><actions_bar><app_info id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版ExampleIM\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        message2List.add(new MsgNotifyResponse(responseTopic1).message);

        // Same body as responseTopic1; only the header differs, so the pair isolates the effect of
        // the header fields.
        BaseResponse responseTopic3 = new BaseResponse();
        Map<String, String> responseHead3 = initHead();
        // These puts change only this message's map, because initHead returns a new HashMap on
        // each call. Example: "to" becomes "1593588" and "type" becomes "2" here, while every
        // other message keeps the defaults "5031046387" and "6".
        responseHead3.put("to", "1593588");
        responseHead3.put("type", "2");
        responseTopic3.setHead(responseHead3);
        responseTopic3.setBody("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\"【话题】你收到一条群应用消息\"><contents><img id=\"TI\" md5=\"\" url=\"https://st0.im.example/static/topic.png\" /><text id=\"1\" c=\"测试\" /><text id=\"2\" c=\"测试\" /><text id=\"c1\" c=\"【话题】消息，请\" /><text id=\"c3\" c=\"查看\" /><text id=\"S\" c=\"GroupChildTopicCreate\" /><url id=\"3\" c=\"查看话题\"><selector platform=\"0\" ref=\"https://topics.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://topics.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><url id=\"c2\" c=\"下载新版ExampleIM\"><selector platform=\"0\" ref=\"https://im.example/upgrade?t=groupmsg\" open_type=\"N\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"hi-rm-2\" v=\"1\"><top_bar><image id=\"TI\" /><title type=\"app_info\" id=\"A\" /></top_bar><content_container><title id=\"1\" /><content><main_content id=\"2\" /></content></content_container><click_url id=\"3\" /><bottom_bar><action_url id=\"3\" /></bottom_bar></engine><engine t=\"hi-rm\" v=\"2\"><title id=\"1\" /><content id=\"2\" /><click_url id=\"3\" /><actions_bar><app_info id=\"A\" /><actions><action_url id=\"3\" /></actions></actions_bar></engine><engine t=\"linear\" v=\"1\"><item id=\"c1\" /><item id=\"c2\" /><item id=\"c3\" /><actions_bar><app_info id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版ExampleIM\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        message2List.add(new MsgNotifyResponse(responseTopic3).message);

        // Uses the shorter body with a single linear engine, version 3, whose title and item point
        // at long hex ids rather than small numbers. It also takes the "to" and "type" overrides.
        BaseResponse responseTopic2 = new BaseResponse();
        Map<String, String> responseHead2 = initHead();
        responseHead2.put("to", "1593588");
        responseHead2.put("type", "2");
        responseTopic2.setHead(responseHead2);
        responseTopic2.setBody("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\" 测试\"><contents><text id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" c=\"测试\" /><text id=\"a77fecce0e5266c925afbe4404073805\" c=\"[话题]测试\" /><url id=\"3\" c=\"查看\"><selector platform=\"0\" ref=\"https://topics.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://topics.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"linear\" v=\"3\"><title id=\"a77fecce0e5266c925afbe4404073805\" /><item id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" /><actions_bar><actions><action_url id=\"3\" /></actions><title type=\"app_info\" id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版ExampleIM\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        message2List.add(new MsgNotifyResponse(responseTopic2).message);

        // Same body as responseTopic2 but with the default header, mirroring the topic1/topic3
        // pair for the single-engine layout.
        BaseResponse responseTopic4 = new BaseResponse();
        responseTopic4.setHead(initHead());
        responseTopic4.setBody("<msg><text c=\"【话题】消息\" cfn=\"8\" apns=\" 测试\"><contents><text id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" c=\"测试\" /><text id=\"a77fecce0e5266c925afbe4404073805\" c=\"[话题]测试\" /><url id=\"3\" c=\"查看\"><selector platform=\"0\" ref=\"https://topics.im.example/pages/hiTopicsSidebar.html#/detailTopic/detail/1593588/2100008553\" open_type=\"S\" /><selector platform=\"24\" ref=\"https://topics.im.example/mobile/pages/mobile.html?hi_navi_share=false#/conversation/2/2100008553\" open_type=\"S\" /></url><app_info id=\"A\" app_id=\"3821\" app_name=\"话题\" /></contents><engines><engine t=\"linear\" v=\"3\"><title id=\"a77fecce0e5266c925afbe4404073805\" /><item id=\"5b4f4eac6b9be688182ec8cb87b1d21e\" /><actions_bar><actions><action_url id=\"3\" /></actions><title type=\"app_info\" id=\"A\" /></actions_bar></engine></engines></text><text c=\"，请\" cfn=\"999\" /><url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版ExampleIM\" cfn=\"999\" t=\"2\" /><text c=\"查看\" cfn=\"999\" /></msg>");
        message2List.add(new MsgNotifyResponse(responseTopic4).message);


        // The three invitation cards use the same hi-rm-3 engine but differ in content: images,
        // row count, and whether the action buttons carry icons.
        message2List.add(AndroidSkypeMessageNotify());
        message2List.add(PCSkypeMessageNotify());
        message2List.add(IOSSkypeMessageNotify());

        // Converts the raw notifications into chat messages; the list passed in keeps the
        // insertion order built above.
        List<ChatMessage> chatMessageList = NotificationLogic.getInstance().getMessageList(message2List);
        // The two boolean flags are passed as true; the result is what the adapter displays.
        List<ChatInformation> list = ChatManager.getInstance().toChatInformationList(chatMessageList, true, true);
        // The adapter gets both the activity and the list view in addition to the data.
        ChatListAdapter adapter = new ChatListAdapter(this, chatListView, list);
        // Besides setAdapter, the adapter is also stored in the view's public listAdapter field,
        // so both references point at the same adapter.
        chatListView.setAdapter(adapter);
        // If this assignment is dropped, code that reads listAdapter on the view would not see
        // this adapter.
        chatListView.listAdapter = adapter;
    }

    /**
     * Returns a new map on each call, so callers may change it freely; this is what keeps the
     * per-topic overrides from spreading to other messages.
     */
    private Map<String, String> initHead() {

        // Every message built from this map has the same ids, sender and timestamp; only "to" and
        // "type" are ever overridden.
        Map<String, String> map = new HashMap<>();
        map.put("baiduid", "hiid_8GZF35841");
        map.put("basemsgid", "2454855818");
        // "from" and "uid" hold the same value, so each sample message has one sender.
        map.put("from", "3000039304");
        map.put("s_basemsgid", "1623869969906389853");
        map.put("s_msgid", "1111645882396638560");
        map.put("s_msgid2", "300012381");
        map.put("msgid", "5");
        map.put("nextsubid", "0");
        map.put("subid", "0");
        map.put("time", "1548643082378");
        map.put("to", "5031046387");
        // Default type "6"; the overridden topic messages switch it to "2".
        map.put("type", "6");
        map.put("uid", "3000039304");
        map.put("waitack", "120");

        // The caller owns the returned map.
        return map;
    }


    /**
     * Builds an invitation card whose contents carry both Chinese text and an en attribute for
     * each label and text. It also sets the call action's phone reference to a text element id
     * rather than to the separate phone element.
     */
    private ChatMessage2 AndroidSkypeMessageNotify() {

        // In the hi-rm-3 engine, top_bar takes an image and a func_info title, content holds
        // label/text rows, and actions holds a call and a share button. bottom_bar pairs a label
        // with the url element through action_url.
        String sMsg = "<msg>\n" +
                "    <text c=\"你收到一条skype的会议邀请\" cfn=\"8\" apns=\"[链接]电话会议\" >\n" +
                "        <contents>\n" +
                "            <func_info name=\"电话会议\" en=\"Online Meeting\" func_id=\"4\" id=\"0\" />\n" +
                "            <label id=\"1\" c=\"邀请者：\" en=\"Inviter：\" />\n" +
                "            <label id=\"2\" c=\"电话：\" en=\"Number：\" />\n" +
                "            <label id=\"3\" c=\"会议ID：\" en=\"CONF ID：\" />\n" +
                "            <label id=\"4\" c=\"Skype加入：\" en=\"Join by Skype：\" />\n" +
                "            <text id=\"5\" c=\"进入会议\" en=\"Join\" />\n" +
                "            <text id=\"6\" c=\"转发\" en=\"Forward\" />\n" +
                "            <img id=\"7\" url=\"\" desc=\"title ico\" />\n" +
                "            <img id=\"8\" url=\"\" desc=\"button1 ico\" />\n" +
                "            <img id=\"9\" url=\"\" desc=\"button2 ico\" />\n" +
                "            <text id=\"10\" c=\"5527827#\" en=\"5527827#\" desc=\"meeting id\" />\n" +
                "            <text id=\"11\" c=\"abc\" en=\"abc\" desc=\"inviter\" />\n" +
                "            <url id=\"12\" c=\"https://meet.example/abc/N5W167NW\" >\n" +
                "                <selector platform=\"3\" ref=\"https://meet.example/abc/N5W167NW\" open_type=\"N\" />\n" +
                "                <selector platform=\"24\" ref=\"https://meet.example/abc/N5W167NW\" open_type=\"A\" />\n" +
                "            </url>\n" +
                "            <text id=\"13\" c=\"(010)55500001\" en=\"(010)55500001\" desc=\"phone number 1\" />\n" +
                "            <text id=\"14\" c=\"(010)55500002\" en=\"(010)55500002\" desc=\"phone number 2\" />\n" +
                "            <phone id=\"15\" c=\"(010)55500001\" en=\"(010)55500001\" desc=\"phone number 1\" />\n" +
                "        </contents>\n" +
                "        <engines>\n" +
                "            <engine t=\"hi-rm-3\" v=\"1\" >\n" +
                "                <top_bar>\n" +
                "                    <image id=\"7\" />\n" +
                "                    <title type=\"func_info\"  id=\"0\" />\n" +
                "                </top_bar>\n" +
                "                <content_container>\n" +
                "                    <content>\n" +
                "                        <row>\n" +
                "                            <label id=\"1\" />\n" +
                "                            <text id=\"11\" />\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"2\" />\n" +
                "                            <text id=\"13\" />\n" +
                "                            <text id=\"14\" />\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"3\" />\n" +
                "                            <text id=\"10\" />\n" +
                "                        </row>\n" +
                "                    </content>\n" +
                "                    <actions>\n" +
                "                        <action type=\"call\"  >\n" +
                "                            <img id=\"8\" />\n" +
                "                            <text id=\"5\" />\n" +
                "                            <phone id=\"13\" desc=\"use which phone number to make call\" />\n" +
                "                        </action>\n" +
                "                        <action type=\"share\"  >\n" +
                "                            <img id=\"9\" />\n" +
                "                            <text id=\"6\" />\n" +
                "                        </action>\n" +
                "                    </actions>\n" +
                "                </content_container>\n" +
                "                <bottom_bar>\n" +
                "                    <label id=\"4\" />\n" +
                "                    <action_url id=\"12\" />\n" +
                "                </bottom_bar>\n" +
                "            </engine>\n" +
                "        </engines>\n" +
                "    </text>\n" +
                "    <text c=\"，请\" cfn=\"999\" />\n" +
                "    <url ref=\"https://im.example/upgrade?t=groupmsg\" c=\"下载新版ExampleIM\" cfn=\"999\" t=\"0\" />\n" +
                "    <text c=\"查看\" cfn=\"999\" />\n" +
                "</msg>\n";

        // Uses the default header map, like the other two invitation messages.
        BaseResponse response3 = new BaseResponse();

        response3.setHead(initHead());
        response3.setBody(sMsg);

        // Returns the converted message; the response object itself is not kept.
        return new MsgNotifyResponse(response3).message;
    }


    /**
     * Variant with image elements that have empty attributes and numeric ids, and a platform-24
     * selector that contains an app_container child. It has no en attributes.
     */
    private ChatMessage2 PCSkypeMessageNotify() {

        // Same engine shape as the first invitation card: three rows, call and share actions with
        // icons, and a labelled bottom link. The ids here run 1 to 16 in order of their use.
        String sMsg = "<msg>\n" +
                "    <text c=\"Skype-会议邀请\" cfn=\"8\" apns=\"你收到一条skype的会议邀请\">\n" +
                "        <contents>\n" +
                "            <img md5=\"\" t=\"\" n=\"\" o_md5=\"\" o_size=\"0\" o_t=\"\" w=\"0\" h=\"0\" o_w=\"0\" o_h=\"0\" url=\"\" o_url=\"\" id=\"1\"/>\n" +
                "            <func_info name=\"电话会议\" func_id=\"4\" id=\"2\"/>\n" +
                "            <label c=\"邀请者：\" id=\"3\"/>\n" +
                "            <text c=\"demouser\" id=\"4\"/>\n" +
                "            <label c=\"电   话：\" id=\"5\"/>\n" +
                "            <text c=\"(010)55500002,,6125716#\" id=\"6\"/>\n" +
                "            <text c=\"(010)55500001,,6125716#\" id=\"7\"/>\n" +
                "            <label c=\"会议ID：\" id=\"8\"/>\n" +
                "            <text c=\"6125716\" id=\"9\"/>\n" +
                "            <img md5=\"\" t=\"\" n=\"\" o_md5=\"\" o_size=\"0\" o_t=\"\" w=\"0\" h=\"0\" o_w=\"0\" o_h=\"0\" url=\"\" o_url=\"\" id=\"10\"/>\n" +
                "            <text c=\"进入会议\" id=\"11\"/>\n" +
                "            <phone c=\"(010)55500002,,6125716#\" id=\"12\"/>\n" +
                "            <img md5=\"\" t=\"\" n=\"\" o_md5=\"\" o_size=\"0\" o_t=\"\" w=\"0\" h=\"0\" o_w=\"0\" o_h=\"0\" url=\"\" o_url=\"\" id=\"13\"/>\n" +
                "            <text c=\"转发\" id=\"14\"/>\n" +
                "            <label c=\"Skype加入：\" id=\"15\"/>\n" +
                "            <url c=\"https://meet.example/demouser/1FNH17MG\" id=\"16\">\n" +
                "                <selector platform=\"6\" ref=\"https://meet.example/demouser/1FNH17MG\" open_type=\"N\"/>\n" +
                "                <selector platform=\"24\" ref=\"https://meet.example/demouser/1FNH17MG\" open_type=\"A\">\n" +
                "                    <app_container/>\n" +
                "                </selector>\n" +
                "            </url>\n" +
                "        </contents>\n" +
                "        <engines>\n" +
                "            <engine t=\"hi-rm-3\" v=\"1\">\n" +
                "                <top_bar>\n" +
                "                    <image id=\"1\"/>\n" +
                "                    <title id=\"2\" type=\"func_info\"/>\n" +
                "                </top_bar>\n" +
                "                <content_container>\n" +
                "                    <content>\n" +
                "                        <row>\n" +
                "                            <label id=\"3\"/>\n" +
                "                            <text id=\"4\"/>\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"5\"/>\n" +
                "                            <text id=\"6\"/>\n" +
                "                            <text id=\"7\"/>\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"8\"/>\n" +
                "                            <text id=\"9\"/>\n" +
                "                        </row>\n" +
                "                    </content>\n" +
                "                    <actions>\n" +
                "                        <action type=\"call\">\n" +
                "                            <img id=\"10\"/>\n" +
                "                            <text id=\"11\"/>\n" +
                "                            <phone id=\"12\"/>\n" +
                "                        </action>\n" +
                "                        <action type=\"share\">\n" +
                "                            <img id=\"13\"/>\n" +
                "                            <text id=\"14\"/>\n" +
                "                        </action>\n" +
                "                    </actions>\n" +
                "                </content_container>\n" +
                "                <bottom_bar>\n" +
                "                    <label id=\"15\"/>\n" +
                "                    <action_url id=\"16\"/>\n" +
                "                </bottom_bar>\n" +
                "            </engine>\n" +
                "        </engines>\n" +
                "    </text>\n" +
                "    <text c=\"，请\" cfn=\"999\"/>\n" +
                "    <url ref=\"https://im.example/upgrade?t=note\" c=\"下载新版ExampleIM\" cfn=\"999\"/>\n" +
                "    <text c=\"查看\" cfn=\"999\"/>\n" +
                "</msg>";

        // Built the same way as the other cards: default header, this body, then the message field
        // of the converted response.
        BaseResponse response3 = new BaseResponse();

        response3.setHead(initHead());
        response3.setBody(sMsg);

        // Returns the converted message to be added as the eighth list item.
        return new MsgNotifyResponse(response3).message;
    }


    /**
     * Variant with no images: top_bar holds only the title, content has four label/text rows, and
     * the actions hold text and phone but no icons.
     */
    private ChatMessage2 IOSSkypeMessageNotify() {
        // The fourth row shows the link as plain text with id 9, while bottom_bar still links
        // through the url element with id 14, so the address appears twice on the card.
        String sMsg = "<msg>\n" +
                "    <text c=\"Skype-会议邀请 \" apns=\"你收到一条Skype的会议邀请\" cfn=\"8\">\n" +
                "        <contents>\n" +
                "            <func_info func_id=\"4\" name=\"语音会议\" id=\"1\" />\n" +
                "            <label c=\"邀请者:\" id=\"2\" />\n" +
                "            <text c=\"sampleuser\" id=\"3\" />\n" +
                "            <label c=\"通过电话加入:\" id=\"4\" />\n" +
                "            <text c=\"777888990\" id=\"5\" />\n" +
                "            <label c=\"会议ID:\" id=\"6\" />\n" +
                "            <text c=\"777888990\" id=\"7\" />\n" +
                "            <label c=\"skype加入:\" id=\"8\" />\n" +
                "            <text c=\"http://meet.example\" id=\"9\" />\n" +
                "            <text c=\"进入会议室\" id=\"10\" />\n" +
                "            <phone c=\"777888990\" id=\"11\" />\n" +
                "            <text c=\"转发\" id=\"12\" />\n" +
                "            <label c=\"skype加入\" id=\"13\" />\n" +
                "            <url c=\"http://meet.example\" id=\"14\" >\n" +
                "                <selector platform=\"6\" ref=\"http://meet.example\" open_type=\"N\"/>\n" +
                "                <selector platform=\"24\" ref=\"http://meet.example\" open_type=\"A\"/>\n" +
                "            </url>\n" +
                "        </contents>\n" +
                "        <engines>\n" +
                "            <engine t=\"hi-rm-3\" v=\"1\">\n" +
                "                <top_bar>\n" +
                "                    <title type=\"func_info\" id=\"1\" />\n" +
                "                </top_bar>\n" +
                "                <content_container>\n" +
                "                    <content>\n" +
                "                        <row>\n" +
                "                            <label id=\"2\" />\n" +
                "                            <text id=\"3\" />\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"4\" />\n" +
                "                            <text id=\"5\" />\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"6\" />\n" +
                "                            <text id=\"7\" />\n" +
                "                        </row>\n" +
                "                        <row>\n" +
                "                            <label id=\"8\" />\n" +
                "                            <text id=\"9\" />\n" +
                "                        </row>\n" +
                "                    </content>\n" +
                "                    <actions>\n" +
                "                        <action type=\"call\">\n" +
                "                            <text id=\"10\" />\n" +
                "                            <phone id=\"11\" />\n" +
                "                        </action>\n" +
                "                        <action type=\"share\">\n" +
                "                            <text id=\"12\" />\n" +
                "                        </action>\n" +
                "                    </actions>\n" +
                "                </content_container>\n" +
                "                <bottom_bar>\n" +
                "                    <label id=\"13\" />\n" +
                "                    <action_url id=\"14\" />\n" +
                "                </bottom_bar>\n" +
                "            </engine>\n" +
                "        </engines>\n" +
                "    </text>\n" +
                "    <text cfn=\"999\" c=\"请\" />\n" +
                "    <url cfn=\"999\" ref=\"http://im.example/upgrade?t=file\" c=\"下载新版ExampleIM\" t=\"2\" />\n" +
                "    <text cfn=\"999\" c=\"查看\" />\n" +
                "</msg>\n";
        // Built the same way as the other two cards, with the default header map.
        BaseResponse response3 = new BaseResponse();

        response3.setHead(initHead());
        response3.setBody(sMsg);

        // Becomes the ninth and last message in the list passed to getMessageList.
        return new MsgNotifyResponse(response3).message;
    }
}
