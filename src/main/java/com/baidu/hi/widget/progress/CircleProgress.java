/*
 * Draws a translucent black pie over the view that starts full and shrinks clockwise as the
 * progress rises, leaving the finished share uncovered.
 */
package com.baidu.hi.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A pie that fills clockwise with the progress (0 to 100) of an app being installed.
 */
public class CircleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x99000000);
    }

    public void setmSubCurProgress(int progress) {
        // Clamped to 0..100; at 100 the sweep is 0 and nothing is drawn.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        // Starts at twelve o'clock (-90°), moved on by the finished share. Example: at 25 it
        // starts at 0° and sweeps 270°, covering the remaining three quarters.
        canvas.drawArc(bounds, -90 + 360f * progress / 100, 360f * (100 - progress) / 100, true, paint);
    }
}
