package com.baidu.hi.widget;

// CORE-DATA skeleton
public class SelectableTextViewWrapper extends android.widget.LinearLayout {

    public SelectableTextViewWrapper(android.content.Context context) {
        super(context);
    }

    public SelectableTextViewWrapper(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
