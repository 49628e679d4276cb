package com.baidu.hi.widget;

// CORE-DATA skeleton
public class PromptView extends android.widget.LinearLayout {

    public PromptView(android.content.Context context) {
        super(context);
    }

    public PromptView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
