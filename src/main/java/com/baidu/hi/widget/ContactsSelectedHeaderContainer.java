package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One head in the selected-members row, knowing its list row (position) and its place in the row
 * (index).
 */
public class ContactsSelectedHeaderContainer extends LinearLayout {

    private int position;
    private int index;

    public ContactsSelectedHeaderContainer(Context context) {
        super(context);
    }

    public ContactsSelectedHeaderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
