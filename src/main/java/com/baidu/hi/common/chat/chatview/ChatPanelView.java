package com.baidu.hi.common.chat.chatview;

import com.baidu.hi.common.chat.viewstub.AudioModeStubCallback;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.widget.CustomLinearLayout;

/**
 * 聊天 界面 底部聊天面板管理类
 */
public interface ChatPanelView extends CustomLinearLayout.CustomLayoutListener {

    /**
     * 发送失败的消息
     *
     * @param chatInfo 数据库消息体信息
     */
    void sendFailMessage(ChatInformation chatInfo);

    /**
     * 设置聊天面板的草稿
     */
    void displayDraftContent();

    /**
     * @param chatType 聊天类型
     * @param buddyId  好友id
     * @return 是否是当前好友所聊天界面
     * @Description 获取是否为 当前好友外聊天界面
     */
    boolean isCurrentChat(long buddyId, int chatType);

    /**
     * @Description 从数据库查询草稿
     */
    void findDraftFromDB();

    /**
     * 初始化聊天面板
     */
    void initChatOperation();

    /**
     * 设置聊天输入框文字
     *
     * @param chatEdit 聊天输入框输入文字
     */
    void setChatEditText(String chatEdit);

    /**
     * 头像长按处理
     */
    void onHeaderLongPressed(long extra);

    /**
     * 是否显示好友，群组，话题，公众号导航栏
     *
     * @param isOrinGet 是否显示好友，群组，话题，公众号导航栏
     */
    void configNaviBar(boolean isOrinGet);

    /**
     * @return audio mode stub callback
     */
    AudioModeStubCallback getAudioModeStubCallback();

    /**
     * 长按头像@创建人
     */
    void onEditHeadClick();

    /**
     * 关闭软键盘
     */
    void hideInputPanel();

    /**
     * 隐藏所有发送和多功能面板
     */
    void hideInput();

    /**
     * 隐藏语音输入
     */
    void dismissVoiceInput();

    /**
     * 显示加号多布局
     */
    void showInputPanel();

    /**
     * @Description 长按头像 @功能
     */
    void onChatClick();

    /**
     * 点击添加成员
     */
    void onAddMemberClick();

    /**
     * 点击@所有人
     */
    void onAtAllClick();

    /**
     * 回复消息
     *
     * @param chatInformation 消息实体类
     * @param replyBody       回复消息
     */
    void showReplyMessage(ChatInformation chatInformation, String replyBody);
}
