package com.baidu.hi.widget;

// CORE-DATA skeleton
public class PinnedExpandableListView extends android.widget.ExpandableListView {

    public PinnedExpandableListView(android.content.Context context) {
        super(context);
    }

    public PinnedExpandableListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
