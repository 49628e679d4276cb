/*
 * Draws 28 entries in equal-height rows down the view and maps a touch's Y to one of those rows.
 * Each down or move whose row differs from the last one reported calls the listener with the entry
 * and its index and puts the entry in the overlay. Up or cancel clears the remembered row and
 * hides the overlay, so the next touch reports again even on the same row.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The index bar beside a sorted list: "↑" (to the top), A to Z and "#". Touching it reports the
 * letter and its index, and shows the letter in the overlay text view while touched.
 */
public class LetterSearchBar extends View {

    public interface OnTouchingLetterChangedListener {
        /** index 0 is the top entry; the letters follow from 1. */
        void onTouchingLetterChanged(String letter, int index);
    }

    private static final String[] LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
        "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView overlay;
    /**
     * Row last reported; -1 while nothing is touched.
     */
    private int touched = -1;

    public LetterSearchBar(Context context) {
        this(context, null);
    }

    public LetterSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xFF666666);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /** The view that shows the touched letter large. */
    public void setTextView(TextView overlay) {
        this.overlay = overlay;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            // Baseline at three quarters of the row, centred by the CENTER alignment: e.g. height
            // 560 gives 20 px rows, so "A" (i 1) sits at y 35.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell * 0.75f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Y is scaled to a row and clamped, so a drag above or below the bar still gives the first
        // or last entry: e.g. height 560 and y 100 give 5, "E".
        int index = Math.max(0, Math.min(LETTERS.length - 1, (int) (event.getY() / getHeight() * LETTERS.length)));
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touched = -1;
            if (overlay != null) {
                overlay.setVisibility(INVISIBLE);
            }
            return true;
        }
        // Because repeats are skipped, a move that stays within one row calls the listener only
        // once.
        if (index != touched) {
            touched = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index], index);
            }
            if (overlay != null) {
                overlay.setText(LETTERS[index]);
                overlay.setVisibility(VISIBLE);
            }
        }
        return true;
    }
}
