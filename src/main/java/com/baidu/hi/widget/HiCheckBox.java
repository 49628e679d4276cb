package com.baidu.hi.widget;

// CORE-DATA skeleton
public class HiCheckBox extends android.widget.CheckBox {

    public HiCheckBox(android.content.Context context) {
        super(context);
    }

    public HiCheckBox(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
