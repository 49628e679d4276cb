/*
 * Handles a tap on an app message's action item (a button or link). A non-empty URL is first
 * offered to OpenAppLogic. Only when that call declines is the URL opened in a page through
 * ToastUtil.openUrl, with the sending app's agent id attached when an app entity is known.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.logic.OpenAppLogic;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.utils.ToastUtil;

/**
 * 点应用消息里的 4要素 (按钮或链接): 应用能处理的地址交给应用, 其他的在网页里打开, 带上发消息的应用.
 */
public class ActionUrlClickListener implements View.OnClickListener {
    final Context context;
    final ActionUrlItem actionUrl;
    final EappEntity eappEntity;
    final ChatInformation chatInformation;

    public ActionUrlClickListener(Context context, String barId, ActionUrlItem actionUrl, GroupApp groupApp,
                                  EappEntity eappEntity, int msgType, ChatInformation chatInformation) {
        this.context = context;
        this.actionUrl = actionUrl;
        this.eappEntity = eappEntity;
        this.chatInformation = chatInformation;
    }

    @Override
    public void onClick(View v) {
        // A missing item, a missing action or an empty URL makes the tap do nothing.
        if (actionUrl == null || actionUrl.getAction() == null || TextUtils.isEmpty(actionUrl.getAction().url)) {
            return;
        }
        String url = actionUrl.getAction().url;
        // A true result means the URL was already handled by an app, so no page is opened.
        if (OpenAppLogic.getInstance().handleAppUrl(context, url)) {
            return;
        }
        Bundle args = new Bundle();
        // Without an app entity the bundle goes out empty, with no hiAppKey entry.
        if (eappEntity != null) {
            args.putString("hiAppKey", String.valueOf(eappEntity.getAgentId()));
        }
        ToastUtil.openUrl(context, url, args);
    }
}
