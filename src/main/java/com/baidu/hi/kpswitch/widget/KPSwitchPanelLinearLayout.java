package com.baidu.hi.kpswitch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The panel shown in place of the soft keyboard (expressions, more actions), as tall as the keyboard. */
public class KPSwitchPanelLinearLayout extends LinearLayout {
    public KPSwitchPanelLinearLayout(Context context) {
        super(context);
    }

    public KPSwitchPanelLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called when the keyboard height is known, so switching between the two does not jump. */
    public void setPanelHeight(int height) {
        if (height > 0 && (getLayoutParams() == null || getLayoutParams().height != height)) {
            if (getLayoutParams() != null) {
                getLayoutParams().height = height;
                requestLayout();
            }
        }
    }
}
