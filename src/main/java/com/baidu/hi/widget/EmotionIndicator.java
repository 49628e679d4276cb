/*
 * Draws count dots centred in the view, with the selected one darker. On a tap release it works
 * out which dot lies under the finger and tells the listener. It does not move the selection
 * itself, so the owner must call setSelected for the highlight to change.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The row of dots under the expression pages: the current page's dot is dark; tapping a dot asks
 * for its page.
 */
public class EmotionIndicator extends LinearLayout {

    public interface IndicatorChangeListener {
        void onIndicatorChanged(int oldIndex, int newIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int count;
    private final float dot;
    private int selected;
    private IndicatorChangeListener listener;

    public EmotionIndicator(Context context, int count) {
        super(context);
        this.count = count;
        // 6dp in pixels, used both as each dot's slot width and as the gap between dots, so dot
        // starts lie 2 * dot apart.
        dot = 6 * context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setMinimumHeight((int) (dot * 3));
    }

    public void setEmotionIndicatorChangeListener(IndicatorChangeListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        selected = index;
        invalidate();
    }

    private float left() {
        // Left edge of the centred row of count dots and count - 1 gaps. Example: count 3, dot
        // 12px, width 300 gives (300 - 60) / 2 = 120.
        return (getWidth() - (count * 2 - 1) * dot) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? 0xFF888888 : 0xFFDDDDDD);
            canvas.drawCircle(left() + i * 2 * dot + dot / 2, getHeight() / 2f, dot / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && count > 0) {
            // Example from above: x = 150 gives (150 - 120) / 24 = 1.25, which truncates to 1.
            // Taps outside the row are clamped to the first or last dot.
            int index = Math.max(0, Math.min(count - 1, (int) ((event.getX() - left()) / (2 * dot))));
            if (index != selected && listener != null) {
                listener.onIndicatorChanged(selected, index);
            }
        }
        // Consuming every event lets the ACTION_UP of the gesture reach this view.
        return true;
    }
}
