/*
 * Adds no behaviour of its own: both constructors hand their arguments straight to
 * PullRefreshListView, and the two-argument form is the one layout inflation calls.
 */
package com.baidu.hi.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.hi.widget.PullRefreshListView;

/**
 * The pull-to-refresh list of system messages.
 */
public class SysMessageListView extends PullRefreshListView {

    public SysMessageListView(Context context) {
        super(context);
    }

    public SysMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
