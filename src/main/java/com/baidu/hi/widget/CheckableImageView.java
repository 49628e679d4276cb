/*
 * An ImageView with a checked state that drawables can react to. setChecked stores the flag and
 * refreshes the drawable state, and onCreateDrawableState adds state_checked while the flag is
 * set.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * 只支持单选的 CheckableImageView
 *
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {

    private static final int[] STATE_CHECKED_ARRAY = new int[] {
            android.R.attr.state_checked
    };

    private static final int[] ATTR_CHECKED_ARRAY = new int[] {
            android.R.attr.checked
    };

    private boolean mChecked;

    /**
     * 自定义 CheckableImageView 的构造方法
     *
     * @param context
     */
    public CheckableImageView(Context context) {
        // Passes null attributes straight to super, so no android:checked value is read and the
        // view starts unchecked.
        super(context, null);
    }

    /**
     * 自定义 CheckableImageView 的构造方法
     *
     * @param context
     * @param attrs
     */
    public CheckableImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 自定义 CheckableImageView 的构造方法
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public CheckableImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 is android:checked, the only attribute requested, and it defaults to false.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTR_CHECKED_ARRAY);
        setChecked(typedArray.getBoolean(0, false));
        typedArray.recycle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the merged state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, STATE_CHECKED_ARRAY);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // The drawable state is refreshed only on a real change, so repeated calls with the same
        // value do nothing.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
