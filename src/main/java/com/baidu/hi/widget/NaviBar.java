package com.baidu.hi.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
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
 * the middle and a forward button (text or image) on the right. The layout gives the title and
 * the forward's word (app:naviTitle, app:naviForwardText) where the screen sets none.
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
        // Each child is the bar's content height tall and sits at the top padding, so a status bar
        // height added to that padding (SwipeBackActivity) moves them down instead of clipping them.
        int height = getResources().getDimensionPixelSize(R.dimen.navibar_height);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NaviBar);
        back = new TextView(context);
        back.setId(R.id.navibar_backward);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setText(R.string.navibar_back);
        button(back);
        // Where the screen sets no listener, the back leaves the screen as the device's back key does.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        addView(back, rule(ALIGN_PARENT_LEFT, height));

        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTextColor(0xFF333333);
        title.setText(a.getString(R.styleable.NaviBar_naviTitle));
        // Between the back and the forward, so a long title never runs under them.
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        titleParams.addRule(RIGHT_OF, R.id.navibar_backward);
        titleParams.addRule(LEFT_OF, R.id.navibar_forward);
        titleParams.alignWithParent = true;
        addView(title, titleParams);

        forward = new LinearLayout(context);
        forward.setId(R.id.navibar_forward);
        forward.setGravity(Gravity.CENTER_VERTICAL);
        forwardText = new TextView(context);
        forwardText.setText(a.getString(R.styleable.NaviBar_naviForwardText));
        a.recycle();
        button(forwardText);
        forwardImage = new ImageView(context);
        forwardImage.setVisibility(GONE);
        forward.addView(forwardText);
        forward.addView(forwardImage);
        addView(forward, rule(ALIGN_PARENT_RIGHT, height));

        centerMenu = new RadioGroup(context);
        centerMenu.setOrientation(RadioGroup.HORIZONTAL);
        centerMenu.setGravity(Gravity.CENTER_VERTICAL);
        centerLeft = new RadioButton(context);
        centerLeft.setId(R.id.center_left_btn);
        centerRight = new RadioButton(context);
        centerRight.setId(View.generateViewId());
        centerMenu.addView(centerLeft);
        centerMenu.addView(centerRight);
        centerMenu.setVisibility(GONE);
        addView(centerMenu, rule(CENTER_HORIZONTAL, height));
    }

    private static LayoutParams rule(int verb, int height) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        params.addRule(verb);
        return params;
    }

    /** The back's and the forward's word: a tappable colour, grey while disabled. */
    private static void button(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(view.getResources().getColorStateList(R.color.navibar_button_text, null));
        int padding = view.getResources().getDimensionPixelSize(R.dimen.navibar_button_padding);
        view.setPadding(padding, 0, padding, 0);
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
