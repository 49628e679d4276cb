package com.baidu.hi.listener;

import android.view.View;

import com.baidu.hi.entity.ChatImageEntity;

/**
 * Told of taps on the expression panel: a tap, a long press (over the anchor view) and its release.
 */
public interface ChatEventListener {

    void onExpressClickListener(ChatImageEntity entity);

    void onExpressLongClickListener(View anchor, View target, ChatImageEntity entity);

    void onExpressUpListener();
}
