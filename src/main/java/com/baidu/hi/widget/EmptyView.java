/*
 * Shows a single hint text for an empty list. The layout centres the text view and the text view
 * centres its own lines, so the hint stays in the middle of the view even when it wraps.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * What a list shows when it has nothing: a centered hint.
 */
public class EmptyView extends LinearLayout {

    private final TextView text;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text);
    }

    public void setText(String hint) {
        text.setText(hint);
    }
}
