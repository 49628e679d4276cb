/*
 * Draws a ring with a progress arc over it and, in style 0, a centred percentage label. Progress
 * and max come from the CircleProgressBar styleable and later from setProgress and setMax. The
 * colour, size and width setters only store values for the next draw.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.hi.R;

/**
 * 自定义环形进度条，里面有具体的百分比显示
 */
public class CircleProgressBar extends View {
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    private final Paint paint;

    private int roundColor;
    private int roundProgressColor;

    private int textColor;
    private float textSize;

    private float roundWidth;

    private int max;

    private int progress;

    private final boolean showText;
    private final int style;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        // Attributes are read by index, and progress starts as the smaller of the configured value
        // and max.
        TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, 0, 0);
        roundColor = mTypedArray.getColor(2, 0xFFFF0000);
        roundProgressColor = mTypedArray.getColor(3, 0xFF00FF00);
        textColor = mTypedArray.getColor(7, 0xFF00FF00);
        textSize = mTypedArray.getDimension(8, 15);
        roundWidth = mTypedArray.getDimension(4, 5);
        max = mTypedArray.getInteger(0, 100);
        showText = mTypedArray.getBoolean(6, true);
        int current = mTypedArray.getInt(1, 0);
        progress = max <= current ? max : current;
        style = mTypedArray.getInt(5, 0);
        mTypedArray.recycle();
    }

    private final RectF rectF = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int center = getWidth() / 2;
        // The radius subtracts half the stroke so the ring stays inside the view: width 100 and
        // stroke 10 give centre 50 and radius 45. The centre's y also comes from the width.
        int radius = (int) (center - roundWidth / 2);
        paint.setColor(roundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, radius, paint);
        
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Float division: progress 37 of max 120 gives 30.83, which casts to 30. A 0/0 gives NaN,
        // which casts to 0, so no label is drawn.
        int currentPercent = (int) ((float) progress / (float) max * 100);
        float textWidth = paint.measureText(currentPercent + "%");
        
        // The label appears only when text is enabled, the percentage is non-zero and the style is
        // 0. Its baseline sits half the text size below centre.
        if (showText && currentPercent != 0 && style == 0) {
            canvas.drawText(currentPercent + "%", center - textWidth / 2, center + textSize / 2, paint);
        }
        
        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundProgressColor);
        rectF.set(center - radius, center - radius, center + radius, center + radius);
        switch (style) {
            case 0:
                paint.setStyle(Paint.Style.STROKE);
                // Style 0 strokes clockwise from the top (270 degrees) with an integer sweep: 37
                // of 120 gives 13320 / 120 = 111 degrees. When max is 0 the sweep is 0.
                canvas.drawArc(rectF, 270, max == 0 ? 0 : 360 * progress / max, false, paint);
                break;
            case 1:
                // Style 1 fills a wedge through the centre starting at 0 degrees; other styles
                // draw no arc.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (progress != 0 && max != 0) {
                    canvas.drawArc(rectF, 0, 360 * progress / max, true, paint);
                }
                break;
            default:
                break;
        }
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0.");
        }
        // The stored progress is not clamped here and nothing is redrawn; the new max is used on
        // the next draw.
        this.max = max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0.");
        }
        // Values above max are clamped to max, and postInvalidate asks for a redraw from any
        // thread.
        if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        postInvalidate();
    }

    public int getCricleColor() {
        return roundColor;
    }

    public void setCricleColor(int cricleColor) {
        this.roundColor = cricleColor;
    }

    public int getCricleProgressColor() {
        return roundProgressColor;
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.roundProgressColor = cricleProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }
}
