/*
 * A plain EditText under its own class name, with only the two usual constructors.
 */
package com.baidu.hi.widget;

public class WebEditText extends android.widget.EditText {

    public WebEditText(android.content.Context context) {
        super(context);
    }

    public WebEditText(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
