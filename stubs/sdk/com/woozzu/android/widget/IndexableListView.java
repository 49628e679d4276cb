// Stand-in for com.woozzu.android.widget.IndexableListView (not served on Maven Central): a ListView
// whose fast-scroll index comes from the adapter's SectionIndexer, as the platform's fast scroller does.
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IndexableListView extends ListView {

    public IndexableListView(Context context) {
        super(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
