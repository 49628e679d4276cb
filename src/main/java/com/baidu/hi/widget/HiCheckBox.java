package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * A check box that reports only the user's own changes, not those made by setChecked while its
 * row is being bound.
 */
public class HiCheckBox extends CheckBox {

    private CompoundButton.OnCheckedChangeListener listener;

    public HiCheckBox(Context context) {
        super(context);
    }

    public HiCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListenerExt(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.listener = checkedListener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onCheckedChanged(this, isChecked());
        }
        return handled;
    }
}
