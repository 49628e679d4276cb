package com.baidu.hi.widget;

// CORE-DATA skeleton
public class EditTextView extends android.widget.LinearLayout {

    public EditTextView(android.content.Context context) {
        super(context);
    }

    public EditTextView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
