/*
 * Gives taps on a container message's content or bottom buttons the same behaviour as an action
 * item, by handing everything to ActionUrlClickListener.
 */
package com.baidu.hi.common.chat.click;

import android.content.Context;

import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.group.bean.GroupApp;
import com.baidu.hi.message.richmedia.ActionUrlItem;
import com.baidu.hi.message.richmedia.TitleItem;

/**
 * 点容器消息 (hi-rm-2) 的内容或底部按钮: 同 4要素的点击.
 */
public class RichMediaClickListener extends ActionUrlClickListener {
    public RichMediaClickListener(Context context, TitleItem title, ActionUrlItem actionUrl, GroupApp groupApp,
                                  EappEntity eappEntity, long targetId, ChatInformation chatInformation) {
        // A null title passes a null bar id. chatInformation is dereferenced here, so a null one
        // throws before the parent constructor runs.
        super(context, title == null ? null : title.getId(), actionUrl, groupApp, eappEntity,
                chatInformation.getMsgType(), chatInformation);
    }
}
