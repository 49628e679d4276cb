/*
 * Wraps one centred numeric EditText capped at four characters. A text watcher reports each change
 * to the listener and also reports the full text whenever it is four characters long. reset()
 * clears the field, which the watcher reports as a change.
 */
package com.baidu.hi.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The entry of a four-digit code: every change is reported, and the code once four digits are in.
 */
public class EditTextView extends LinearLayout {

    public interface OnEditChangeListener {
        void onEditChange();

        void onInputComplete(String content);
    }

    private static final int LENGTH = 4;

    private final EditText input;
    private OnEditChangeListener listener;

    public EditTextView(Context context) {
        this(context, null);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The cap keeps the text at four characters or fewer, so the completion check below can
        // test for exactly four.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        input.setGravity(Gravity.CENTER);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no listener set, changes are not reported and nothing is buffered for
                // later.
                if (listener != null) {
                    listener.onEditChange();
                    // This runs on every change, so deleting a digit and typing it again reports
                    // completion a second time.
                    if (s.length() == LENGTH) {
                        listener.onInputComplete(s.toString());
                    }
                }
            }
        });
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnEditchangeListener(OnEditChangeListener listener) {
        this.listener = listener;
    }

    /** Clears the code. */
    public void reset() {
        // Clearing fires the watcher: onEditChange runs with empty text, and no completion is
        // reported.
        input.setText("");
    }
}
