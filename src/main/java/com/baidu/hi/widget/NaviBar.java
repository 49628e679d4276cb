package com.baidu.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;

/**
 * The title bar of a screen: a back button on the left, a title (or a two-button center menu) in
 * the middle and a forward button (text or image) on the right.
 */
public class NaviBar extends RelativeLayout {

    private final TextView back;
    private final TextView title;
    private final LinearLayout forward;
    private final TextView forwardText;
    private final ImageView forwardImage;
    private final RadioGroup centerMenu;
    private final RadioButton centerLeft;
    private final RadioButton centerRight;

    public NaviBar(Context context) {
        this(context, null);
    }

    public NaviBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        back = new TextView(context);
        back.setId(R.id.navibar_backward);
        back.setGravity(Gravity.CENTER_VERTICAL);
        addView(back, rule(ALIGN_PARENT_LEFT));

        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        addView(title, rule(CENTER_IN_PARENT));

        forward = new LinearLayout(context);
        forward.setId(R.id.navibar_forward);
        forward.setGravity(Gravity.CENTER_VERTICAL);
        forwardText = new TextView(context);
        forwardImage = new ImageView(context);
        forwardImage.setVisibility(GONE);
        forward.addView(forwardText);
        forward.addView(forwardImage);
        addView(forward, rule(ALIGN_PARENT_RIGHT));

        centerMenu = new RadioGroup(context);
        centerMenu.setOrientation(RadioGroup.HORIZONTAL);
        centerLeft = new RadioButton(context);
        centerLeft.setId(R.id.center_left_btn);
        centerRight = new RadioButton(context);
        centerRight.setId(View.generateViewId());
        centerMenu.addView(centerLeft);
        centerMenu.addView(centerRight);
        centerMenu.setVisibility(GONE);
        addView(centerMenu, rule(CENTER_IN_PARENT));
    }

    private static LayoutParams rule(int verb) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(verb);
        params.addRule(CENTER_VERTICAL);
        return params;
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setBackTitle(String text) {
        back.setText(text);
    }

    public void setBackVisibility(int visibility) {
        back.setVisibility(visibility);
    }

    public void setBackListener(OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    public void setForwardTitle(String text) {
        forwardText.setText(text);
        forwardText.setVisibility(VISIBLE);
        forwardImage.setVisibility(GONE);
    }

    public void setForwardImg(int resId) {
        forwardImage.setImageResource(resId);
        forwardImage.setVisibility(VISIBLE);
        forwardText.setVisibility(GONE);
    }

    public void setForwardVisibility(int visibility) {
        forward.setVisibility(visibility);
    }

    public void setForwardEnable(boolean enabled) {
        forward.setEnabled(enabled);
        forwardText.setEnabled(enabled);
        forwardImage.setEnabled(enabled);
    }

    public void setForwardListener(OnClickListener listener) {
        forward.setOnClickListener(listener);
    }

    /** Shows the two-button center menu in place of the title, or hides it again. */
    public void setCenterMenuVisibility(int visibility) {
        centerMenu.setVisibility(visibility);
        title.setVisibility(visibility == VISIBLE ? GONE : VISIBLE);
    }

    public void setCenterLeftBtnText(String text) {
        centerLeft.setText(text);
    }

    public void setCenterRightBtnText(String text) {
        centerRight.setText(text);
    }

    /** Checks the left button (true) or the right one (false). */
    public void setCenterMenuChecked(boolean left) {
        (left ? centerLeft : centerRight).setChecked(true);
    }

    public void setCenterBtnsCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        centerMenu.setOnCheckedChangeListener(listener);
    }
}
