/*
 * A horizontal LinearLayout whose touch interception is switched by one flag, set from outside
 * through setBatchDeleteView.
 */
package com.baidu.hi.common.chat.listitem;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 多选 (批量删除、转发) 时包住一行消息的容器: 多选时它拦下触摸, 点一行就是勾选它.
 */
public class WapperView extends LinearLayout {
    private boolean batchDeleteView;

    public WapperView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setBatchDeleteView(boolean batchDeleteView) {
        this.batchDeleteView = batchDeleteView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True intercepts every gesture before the children see it; false leaves the decision to
        // LinearLayout.
        return batchDeleteView || super.onInterceptTouchEvent(ev);
    }
}
