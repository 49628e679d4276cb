package com.baidu.hi.yunduo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * The "I agree to the user agreement and privacy policy" box of the login pages; its text comes
 * from the layout.
 */
public class PrivacyAgreementCheckBox extends AppCompatCheckBox {

    public PrivacyAgreementCheckBox(Context context) {
        super(context);
    }

    /** Styled as the framework's check box (clickable and focusable): the app's theme names no appcompat checkboxStyle. */
    public PrivacyAgreementCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.checkboxStyle);
    }
}
