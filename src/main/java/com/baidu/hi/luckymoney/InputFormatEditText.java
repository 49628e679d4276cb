/*
 * An edit text that paints a fixed label at its left edge and another near its right edge, in the
 * field's current text colour, underneath the normal field content. The two-argument constructor
 * reads both labels and a label size from styled attributes and converts that size from dp to
 * pixels. The other constructors keep empty labels and the raw size 15, which is never converted.
 */
package com.baidu.hi.luckymoney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.baidu.hi.R;

public class InputFormatEditText extends AppCompatEditText {
    /**
     * Replaced by a fresh anti-aliased Paint in the attribute constructor, so both paths draw
     * smoothed text.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize = 15;
    private String leftText = "";
    private String rightText = "";

    public InputFormatEditText(Context context) {
        super(context);
    }

    public InputFormatEditText(Context cxt, AttributeSet attrs) {
        super(cxt, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);

        TypedArray a = cxt.obtainStyledAttributes(attrs, R.styleable.InputFormatEditText);
        // size is given with a three-character unit suffix, e.g. "15dpi"
        String tmpStr = a.getString(0);
        if (tmpStr == null) {
            tmpStr = "15dpi";
        }
        // Drops the last three characters as the unit, parses the rest and truncates it, e.g.
        // "15.5dpi" gives 15; a value with no number before the unit makes Float.parseFloat throw
        // NumberFormatException.
        textSize = (int) Float.parseFloat(tmpStr.substring(0, tmpStr.length() - 3));

        leftText = a.getString(1);
        if (leftText == null) {
            leftText = "";
        }

        rightText = a.getString(2);
        if (rightText == null) {
            rightText = "";
        }

        a.recycle();
        paint.setTextAlign(Paint.Align.LEFT);

        textSize = dip2px(textSize);
        paint.setTextSize(textSize);
    }

    public InputFormatEditText(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres a box of textSize height vertically, then lifts the baseline by 5 px; e.g.
        // height 120 and textSize 45 give (120 - 45) / 2 + 45 - 5 = 77.5.
        float baseline = (getHeight() - textSize) / 2 + textSize - 5;

        paint.setColor(getCurrentTextColor());
        canvas.drawText(leftText, dip2px(10), baseline, paint);
        canvas.drawText(rightText, getWidth() - dip2px(30), baseline, paint);

        // Labels are drawn before super.onDraw, so the typed text is painted over them.
        super.onDraw(canvas);
    }

    // 根据手机的分辨率从 dp 转成为 px
    private int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 15 dp
        // at density 2.75 gives 41.25 + 0.5 = 41.75, which becomes 41.
        return (int) (dpValue * scale + 0.5f);
    }

}
