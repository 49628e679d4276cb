/*
 * Shows a number as its text only while it is checked and has a number above 0, and mirrors
 * checked into the view's selected state. Both setters redraw the text, so they may be called in
 * either order.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The check mark of a picked photo: when checked it shows the photo's pick order.
 */
public class NumberCheckBox extends TextView {

    private boolean checked;
    private int number;

    public NumberCheckBox(Context context) {
        this(context, null);
    }

    public NumberCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        show();
    }

    public void setNumber(int number) {
        this.number = number;
        show();
    }

    private void show() {
        // Unchecked, or a number of 0 or below, gives empty text; checked with number 3 shows "3".
        setText(checked && number > 0 ? String.valueOf(number) : "");
    }
}
