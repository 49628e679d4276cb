/*
 * Mutable holder for a push command message: app and message ids, raw data, display info, a notice
 * with title, content and card, the group, read control, update time, and a list of actions, each
 * with an optional menu.
 */
package com.baidu.hi.group.app.push;

import com.baidu.hi.message.richmedia.ActionUrlItem;

import java.util.List;

/**
 * push 命令消息
 */
public class AppPushMsg {
    public long appId;
    public String mData;
    public long mMsgId;
    //消息数据
    public AppPushInfo pushInfo;
    //消息提醒
    public AppPushNotice notice;
    /**
     * Defaults to 2 until set.
     */
    public int chatType = 2;
    public int appReadCtrl;
    public long lastUpdate;
    public long gid;
    public List<AppPushAction> actions;

    public static class AppPushNotice {
        public String mContent;
        public String mTitle;
        public ActionUrlItem card;
    }

    public static class AppPushInfo {
        public String appName;
    }

    public static class AppPushAction {
        public String extPoint;//	扩展点
        public String extId;//	扩展点ID
        public String method;//方法名

        public static class ActionMenu {//menu字段
            public boolean enabled;//是否可用
            public String menuEffect;
            public String menuDesc;
        }

        public ActionMenu menu;
    }

    /**
     * Labels differ from the field names, appId as mAppId and notice as mRemind; pushInfo and
     * actions are left out, and notice prints through Object's default toString since
     * AppPushNotice overrides none.
     */
    @Override
    public String toString() {
        return "AppPushMsg{" +
                "mAppId=" + appId +
                ", mMsgId=" + mMsgId +
                ", mRemind=" + notice +
                ", mData='" + mData +
                ", gid= " + gid +
                ", chatType= " + chatType +
                ", appReadCtrl= " + appReadCtrl +
                ", lastUpdate= " + lastUpdate +
                '\'' +
                '}';
    }
}
