package com.baidu.hi.widget;

// CORE-DATA skeleton
public class OperationGridView extends android.widget.GridView {

    public OperationGridView(android.content.Context context) {
        super(context);
    }

    public OperationGridView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
