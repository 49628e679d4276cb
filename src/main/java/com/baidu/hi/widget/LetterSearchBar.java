package com.baidu.hi.widget;

// CORE-DATA skeleton
public class LetterSearchBar extends android.view.View {

    public LetterSearchBar(android.content.Context context) {
        super(context);
    }

    public LetterSearchBar(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
