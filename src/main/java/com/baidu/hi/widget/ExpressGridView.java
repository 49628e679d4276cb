package com.baidu.hi.widget;

public class ExpressGridView extends android.widget.GridView {

    public ExpressGridView(android.content.Context context) {
        super(context);
    }

    public ExpressGridView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
