/*
 * Draws a three-quarter ring inside its bounds and spins the whole view around its centre with a
 * rotation animator. startLoading builds the endless one-second linear animator on first use,
 * shows the view and starts it. stopLoading cancels it and hides the view with GONE, and a later
 * start reuses the same animator.
 */
package com.baidu.hi.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The spinning arc shown while a face-to-face group is being joined.
 */
public class FaceToFaceCreateLoading extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private ObjectAnimator spin;

    public FaceToFaceCreateLoading(Context context) {
        this(context, null);
    }

    public FaceToFaceCreateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Four density-independent pixels: e.g. 12 px at density 3.
        paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF3388FF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc's path, so insetting by a whole stroke width keeps its
        // outer half inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 270, false, paint);
    }

    public void startLoading() {
        if (spin == null) {
            spin = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            spin.setDuration(1000);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
        }
        setVisibility(VISIBLE);
        spin.start();
    }

    public void stopLoading() {
        if (spin != null) {
            spin.cancel();
        }
        setVisibility(GONE);
    }
}
