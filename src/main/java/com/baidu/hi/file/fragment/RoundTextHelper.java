/*
 * Builds rounded backgrounds and pressed-state colors for a view from attributes read out of
 * R.styleable.RoundTextView. The constructor only parses those attributes into fields; nothing is
 * drawn until applyStyle runs, and setCornerRadius also calls it. applyStyle shapes two reused
 * GradientDrawables through applyShape. It then installs either a RippleDrawable (Lollipop and
 * later, when ripples are enabled) or a pressed/not-pressed StateListDrawable. Finally, for a
 * TextView, it installs a pressed text color.
 */
package com.baidu.hi.file.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.baidu.hi.R;

@SuppressLint("NewApi")
public class RoundTextHelper {
    private final View view;
    private final Context context;
    private int backgroundColor;
    private int pressedBackgroundColor;
    private int cornerRadius;
    private int strokeWidth;
    private int strokeColor;
    private int pressedStrokeColor;
    private int pressedTextColor;
    private boolean isSelected;
    private boolean isChecked;
    private int topLeftRadius;
    private int topRightRadius; 
    private int bottomLeftRadius;
    private int bottomRightRadius;
    private boolean useRipple;

    private final GradientDrawable normalDrawable = new GradientDrawable();
    private final GradientDrawable pressedDrawable = new GradientDrawable();
    private final float[] cornerRadii = new float[8];

    public RoundTextHelper(View view, Context context, AttributeSet attrs) {
        this.view = view;
        this.context = context;
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.RoundTextView);
        // Attributes are read by index into the styleable array. Integer.MAX_VALUE is the default
        // for the three pressed colors and marks them as unset, in which case applyStyle falls
        // back to the normal color.
        backgroundColor = styledAttrs.getColor(0, Color.TRANSPARENT);
        pressedBackgroundColor = styledAttrs.getColor(1, Integer.MAX_VALUE);
        cornerRadius = styledAttrs.getDimensionPixelSize(2, 0);
        strokeWidth = styledAttrs.getDimensionPixelSize(12, 0);
        strokeColor = styledAttrs.getColor(10, Color.TRANSPARENT);
        pressedStrokeColor = styledAttrs.getColor(11, Integer.MAX_VALUE);
        pressedTextColor = styledAttrs.getColor(13, Integer.MAX_VALUE);
        isSelected = styledAttrs.getBoolean(7, false);
        isChecked = styledAttrs.getBoolean(9, false);
        // The per-corner radii default to 0; if any of them is above 0, applyShape ignores
        // cornerRadius.
        topLeftRadius = styledAttrs.getDimensionPixelSize(5, 0);
        topRightRadius = styledAttrs.getDimensionPixelSize(6, 0);
        bottomLeftRadius = styledAttrs.getDimensionPixelSize(3, 0);
        bottomRightRadius = styledAttrs.getDimensionPixelSize(4, 0);
        // Ripple stays on unless the attribute turns it off.
        useRipple = styledAttrs.getBoolean(8, true);
        styledAttrs.recycle();
    }

    public void setCornerRadius(int dp) {
        // Takes dp, unlike the parsed cornerRadius, which is already in pixels. It has no visible
        // effect while any per-corner radius is above 0.
        cornerRadius = dpToPx(dp);
        applyStyle();
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isChecked() {
        return isChecked;
    }

    private int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 4 dp at density 2.75 gives 11 + 0.5 = 11.5, truncated to
        // 11.
        return (int)(dp * density + 0.5f);
    }

    private void applyShape(GradientDrawable gd, int backgroundColor, int strokeColor) {
        gd.setColor(backgroundColor);
        // GradientDrawable takes eight values, an x and a y radius per corner, in the order
        // top-left, top-right, bottom-right, bottom-left; here each corner uses one value for
        // both.
        if (topLeftRadius > 0 || topRightRadius > 0 || bottomRightRadius > 0 || bottomLeftRadius > 0) {
            cornerRadii[0] = topLeftRadius;
            cornerRadii[1] = topLeftRadius;
            cornerRadii[2] = topRightRadius;
            cornerRadii[3] = topRightRadius;
            cornerRadii[4] = bottomRightRadius;
            cornerRadii[5] = bottomRightRadius;
            cornerRadii[6] = bottomLeftRadius;
            cornerRadii[7] = bottomLeftRadius;
            gd.setCornerRadii(cornerRadii);
        } else {
            gd.setCornerRadius(cornerRadius);
        }
        gd.setStroke(strokeWidth, strokeColor);
    }

    @SuppressLint("ObsoleteSdkInt")
    public void applyStyle() {
        final StateListDrawable sld = new StateListDrawable();
        // The ripple uses normalDrawable as its content and has no mask. Its color is the pressed
        // background, or the normal background if none was set; pressedStrokeColor is not used on
        // this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useRipple)
        {
            applyShape(normalDrawable, backgroundColor, strokeColor);

            final RippleDrawable rd = new RippleDrawable(createRippleColors(backgroundColor,
                    pressedBackgroundColor == Integer.MAX_VALUE ? backgroundColor : pressedBackgroundColor),
                    normalDrawable, null);
            view.setBackground(rd);
        }
        else
        {
            applyShape(normalDrawable, backgroundColor, strokeColor);
            // The negative state entry matches any state that is not pressed.
            sld.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
            // A pressed drawable is added only if a pressed background or stroke color was set;
            // otherwise the normal drawable serves every state.
            if (pressedBackgroundColor != Integer.MAX_VALUE || pressedStrokeColor != Integer.MAX_VALUE)
            {
                applyShape(pressedDrawable,
                        pressedBackgroundColor == Integer.MAX_VALUE ?
                                backgroundColor : pressedBackgroundColor,
                        pressedStrokeColor == Integer.MAX_VALUE ?
                                strokeColor : pressedStrokeColor);

                sld.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
            }

            // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(sld);
            } else {
                view.setBackgroundDrawable(sld);
            }
        }

        if (view instanceof TextView && pressedTextColor != Integer.MAX_VALUE) {
            // Non-pressed text keeps the view's current default text color, so calling applyStyle
            // again after a text color change picks up the new one.
            ColorStateList original = ((TextView) view).getTextColors();
            ColorStateList stateList = new ColorStateList(
                    new int[][] { new int[] { -android.R.attr.state_pressed }, new int[] { android.R.attr.state_pressed } },
                    new int[] { original.getDefaultColor(), pressedTextColor });
            ((TextView) view).setTextColor(stateList);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ColorStateList createRippleColors(int nonPressedColor, int pressedColor)
    {
        // States are matched top down and the empty set matches anything, so it must stay last to
        // act as the non-pressed fallback.
        return new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { android.R.attr.state_focused },
                        new int[] { android.R.attr.state_activated },
                        new int[] { }
                },
                new int[] {
                        pressedColor,
                        pressedColor,
                        pressedColor,
                        nonPressedColor
                }
        );
    }
}
