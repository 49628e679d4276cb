/*
 * Plain EditText subclass; both constructors only pass their arguments to the platform ones.
 */
package com.baidu.hi.widget;

public class ChatEditText extends android.widget.EditText {

    public ChatEditText(android.content.Context context) {
        super(context);
    }

    public ChatEditText(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
