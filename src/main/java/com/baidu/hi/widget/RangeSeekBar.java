/*
 * Draws a horizontal track with six ticks at 0, 20, … 100, an "A" over each tick whose size and
 * color come from two parallel arrays, and a white circle at the current value. Touch maps the
 * finger's x back onto the same scale xOf uses for drawing. It moves the thumb during the drag and
 * snaps it to a multiple of 20 on release, telling the listener both times with the same value as
 * left and right.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar from 0 to 100 with a mark every 20, each labelled "A" in its own size and color. Dragging
 * the thumb reports its value (isFromUser true); letting go snaps it to the nearest mark and
 * reports that (isFromUser false).
 */
public class RangeSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);
    }

    private static final int MARKS = 6;
    private static final float STEP = 20f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Empty until set; onDraw labels only the marks covered by both arrays, so a shorter array
     * leaves later marks unlabelled.
     */
    private String[] textColors = new String[0];
    private int[] textSizes = new int[0];
    private float value;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** The colors of the mark labels, one per mark ("#rrggbb"). */
    public void setTextColor(String[] colors) {
        textColors = colors;
        invalidate();
    }

    /** The sizes (sp) of the mark labels, one per mark. */
    public void setTextSize(int[] sizes) {
        textSizes = sizes;
        invalidate();
    }

    public void setValue(float value) {
        // Clamped to 0..100, so the thumb stops at the ends.
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    private float xOf(float v) {
        // Half the height is kept as a margin at each end. Example: width 300 and height 40 put 0
        // at x 20 and 100 at x 280, so 50 lands at x 150.
        float pad = getHeight() / 2f;
        return pad + (getWidth() - 2 * pad) * v / 100f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Track and ticks sit 70% of the way down the view, with labels 8 scaled pixels above
        // them.
        float y = getHeight() * 0.7f;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(xOf(0), y, xOf(100), y, paint);
        for (int i = 0; i < MARKS; i++) {
            float x = xOf(i * STEP);
            canvas.drawLine(x, y - 4 * density, x, y + 4 * density, paint);
            if (i < textSizes.length && i < textColors.length) {
                // Sizes are in sp and are turned into pixels with the scaled density.
                paint.setTextSize(textSizes[i] * density);
                paint.setColor(Color.parseColor(textColors[i]));
                canvas.drawText("A", x, y - 8 * density, paint);
                // Back to gray so the next tick is drawn gray.
                paint.setColor(Color.LTGRAY);
            }
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(xOf(value), y, 8 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pad = getHeight() / 2f;
        // Inverse of xOf, clamped to 0..100; the usable width is kept at least 1, so a view
        // narrower than its height neither divides by zero nor flips sign.
        float v = Math.max(0, Math.min(100, (event.getX() - pad) * 100f / Math.max(1, getWidth() - 2 * pad)));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setValue(v);
                if (listener != null) {
                    listener.onRangeChanged(this, value, value, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the nearest mark: 47 / 20 = 2.35 rounds to 2, giving 40, while 50 / 20
                // = 2.5 rounds up to 3, giving 60.
                setValue(Math.round(v / STEP) * STEP);
                if (listener != null) {
                    listener.onRangeChanged(this, value, value, false);
                }
                break;
            default:
                break;
        }
        // Always claims the gesture, so move and up events keep coming to this view.
        return true;
    }
}
