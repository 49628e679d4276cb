package com.baidu.hi.widget;

// CORE-DATA skeleton
public class ContactsSelectedHeaderContainer extends android.widget.LinearLayout {

    public ContactsSelectedHeaderContainer(android.content.Context context) {
        super(context);
    }

    public ContactsSelectedHeaderContainer(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
