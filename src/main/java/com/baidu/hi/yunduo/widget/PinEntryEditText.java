package com.baidu.hi.yunduo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Input of a fixed-length SMS code (android:maxLength, 6 by default): once the last digit is typed
 * the listener gets the whole code.
 */
public class PinEntryEditText extends AppCompatEditText {

    public interface OnPinEnteredListener {
        void onPinEntered(CharSequence str);
    }

    private final int pinLength;
    private boolean animateText;
    private OnPinEnteredListener onPinEnteredListener;

    public PinEntryEditText(Context context) {
        this(context, null);
    }

    /** Styled as the framework's edit text (its box drawn): the app's theme names no appcompat editTextStyle. */
    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
        pinLength = attrs == null ? 6
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 6);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Whether a typed digit is shown with an animation; kept for the look, the code is not changed.
     */
    public void setAnimateText(boolean animate) {
        animateText = animate;
    }

    public void setOnPinEnteredListener(OnPinEnteredListener listener) {
        onPinEnteredListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (onPinEnteredListener != null && lengthAfter > lengthBefore && text.length() == pinLength) {
            onPinEnteredListener.onPinEntered(text);
        }
    }
}
