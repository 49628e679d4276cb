/*
 * A TextView that, after each layout, reports to its callback how many lines are shown (capped at
 * maxLines) and the character offset where the last shown line's visible text ends. setCallback
 * forces a new layout so that a newly set callback gets counts without waiting for the next
 * layout.
 */
package com.baidu.hi.msgsearch;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示带链接的文字; 排版后把行数和最后一个可见字符的位置告诉 callback (由此决定是否显示 "更多").
 */
public class SpannableTextView extends TextView {
    private LineCountCallback callback;

    public SpannableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(LineCountCallback callback) {
        this.callback = callback;
        // Without this, a callback set after the view was already laid out would not be told until
        // something else triggered a layout.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Layout layout = getLayout();
        // getLayout is null before the first measure, so nothing is reported until text has been
        // laid out.
        if (callback != null && layout != null) {
            int lines = layout.getLineCount();
            int visible = Math.min(lines, getMaxLines());
            long lastOffset = visible > 0 ? layout.getLineEnd(visible - 1) - layout.getEllipsisCount(visible - 1) : 0;
            callback.onLineCount(visible, lastOffset);
        }
    }

    /** 排版后的行数. */
    public interface LineCountCallback {
        void onLineCount(int lines, long lastCharacterOffset);
    }
}
