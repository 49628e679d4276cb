/*
 * Builds the phone-number login screen, which requests a verify code for the typed phone instead
 * of checking a password. setupViews binds views, attaches a watcher that mirrors the phone into
 * the account info shared through callback, and registers uiHandler with UIEvent until
 * onDestroyView. refreshPhoneView restores stored values and switches between a blank form and a
 * welcome form for the last user. Confirm asks callback for a verify code, and replies come back
 * through handleUiMessage, which opens the next step, routes errors or clicks confirm again after
 * a delay.
 */
package com.baidu.hi.yunduo.login;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.utils.ImageLoader;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.yunduo.R;
import com.baidu.hi.yunduo.watcher.SimpleTextWatcher;
import com.baidu.hi.yunduo.utils.LoginPrefs;
import com.baidu.hi.yunduo.utils.ViewUtils;
import com.baidu.hi.yunduo.widget.PrivacyAgreementCheckBox;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Locale;

public class LoginByPhoneFragment extends BaseLoginFragment implements View.OnClickListener {

    /**
     * Set on the account input; on any focus change, gained or lost, the title stops taking focus
     * from keys and touch.
     */
    private View.OnFocusChangeListener titleFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            title.setFocusable(false);
            title.setFocusableInTouchMode(false);
        }
    };

    /**
     * Runs on every edit without comparing to the old text and clears no other field, since this
     * screen has only the phone input. It stores the phone, hides errors and rechecks the button.
     */
    private TextWatcher phoneTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            callback.getAccountInfo().phone = s.toString();
            showError(false, 0, null);                  // 隐藏错误提示
            updateLoginButtonState();
        }
    };

    /**
     * Keeps the agreement choice in the shared account info so refreshPhoneView can restore it.
     */
    private CompoundButton.OnCheckedChangeListener privacyCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            callback.getAccountInfo().wc = isChecked;
        }
    };

    private ViewSwitcher accountInputSwitcher;

    private SimpleDraweeView welcomeAvatar;
    private AppCompatTextView welcomePhoneNum;

    /**
     * Shows child 1 under the confirm button for the welcome form and child 0 for the blank form.
     */
    private ViewSwitcher confirmButtonSwitcher;
    private PrivacyAgreementCheckBox privacyCheckBox;

    /**
     * Sets callback before the view is built, because setupViews and the watchers dereference it.
     */
    public static LoginByPhoneFragment newInstance(LoginFlowCallback presenter) {
        LoginByPhoneFragment fragment = new LoginByPhoneFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login_by_phone;
    }

    @Override
    protected int getSectionFlags() {
        return 1;
    }

    /**
     * Binds the views, attaches the watcher and listeners, and ends with refreshPhoneView so the
     * first layout reflects the stored account.
     */
    @Override
    protected void setupViews(@NonNull View root, @Nullable Bundle savedInstanceState) {
        accountInputSwitcher = root.findViewById(R.id.account_input_switcher);
        confirmButtonSwitcher = root.findViewById(R.id.under_confirm_button_switcher);

        welcomeAvatar = root.findViewById(R.id.welcome_avatar);
        welcomePhoneNum = root.findViewById(R.id.welcome_phoneNum);

        privacyCheckBox = root.findViewById(R.id.privacy_agreement_checkbox);
        privacyCheckBox.setOnCheckedChangeListener(privacyCheckedListener);
        accountInput.addTextChangedListener(phoneTextWatcher);                   // 手机号码监听器
        accountInput.setOnFocusChangeListener(titleFocusListener);

        root.findViewById(R.id.navibar_backward).setVisibility(View.GONE);
        TextView jumpButton = (TextView) root.findViewById(R.id.navibar_forward);
        jumpButton.setText(R.string.navi_bar_forward_login_by_pwd);
        jumpButton.setOnClickListener(this);

        confirmButton.setOnClickListener(this);

        // Paired with unregisterHandler in onDestroyView, so UI messages are delivered only while
        // the view exists.
        UIEvent.getInstance().registerHandler(uiHandler);

        root.findViewById(R.id.welcome_use_other_account).setOnClickListener(this);

        refreshPhoneView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshPhoneView();
        }
    }

    /**
     * Same form choice as the account screen. A saved last user without a usable current user
     * matches neither branch, and each branch acts only when the switcher changes. It also hides
     * any error on every call.
     */
    private void refreshPhoneView() {
        countryCodeButton.setText(callback.getAccountInfo().countryCode);
        accountInput.setText(callback.getAccountInfo().phone);
        accountInput.setSelection(accountInput.getText().length());
        privacyCheckBox.setChecked(callback.getAccountInfo().wc);
        showError(false, 0, null);                  // 隐藏错误提示

        // 获取当前登录用户.
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        // 展示欢迎后的UI
        if (LoginPrefs.hasLastUserInfo() && userInfo != null && ViewUtils.isRegionComplete(userInfo)) {
            if (accountInputSwitcher.getDisplayedChild() != 1) {
                accountInputSwitcher.setDisplayedChild(1);

                title.setText(getString(R.string.login_title_welcome_back, ViewUtils.getDisplayNameSuffix(userInfo)));
                ImageLoader.getInstance().loadFriendAvatar(userInfo.avatar, userInfo.imid, welcomeAvatar);

                final String phone = userInfo.getPhone();
                // Setting the phone fires phoneTextWatcher, so the last user's phone becomes the
                // shared phone.
                accountInput.setText(phone);
                welcomePhoneNum.setText(ViewUtils.formatPhoneNumber(userInfo.getCountryOrRegion(), phone));
                countryCodeButton.setText(String.format(Locale.getDefault(), "+%s", userInfo.getCountryOrRegion()));

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleError.getLayoutParams();
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.login_error_tips_margin_top_welcome);
                titleError.setLayoutParams(params);

                confirmButtonSwitcher.setDisplayedChild(1);
            }
        } else if (!LoginPrefs.hasLastUserInfo()) {
            if (accountInputSwitcher.getDisplayedChild() != 0) {
                accountInputSwitcher.setDisplayedChild(0);
                title.setText(R.string.login_title);
                // Clearing the input fires phoneTextWatcher, which stores an empty string as the
                // shared phone.
                accountInput.setText(null);
                countryCodeButton.setText(R.string.default_country_code);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleError.getLayoutParams();
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.login_error_tips_margin_top_normal);
                titleError.setLayoutParams(params);

                confirmButtonSwitcher.setDisplayedChild(0);
            }
        }
        // 展示欢迎信息时，收起键盘
        if (accountInputSwitcher.getDisplayedChild() == 1) {
            hideKeyboard(accountInput);
        }
    }

    @Override
    public void onDestroyView() {
        UIEvent.getInstance().unregisterHandler(uiHandler);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                submitPhoneLogin();
                break;
            case R.id.navibar_forward:
                // The forward button, labelled for password login, calls the callback's
                // onRegisterComplete.
                callback.onRegisterComplete();
                break;
            case R.id.welcome_use_other_account:
                // Forgetting the last user makes refreshPhoneView take the blank-form branch.
                LoginPrefs.clearLastUserInfo();
                refreshPhoneView();
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void handleUiMessage(Message msg) {
        // Every message first clears the error, so only an error from this message stays visible.
        // Unlisted codes show their obj as an error only when it is a String.
        showError(false, 0, null);                  // 隐藏错误提示
        switch (msg.what) {
            case 20000:
                // A successful code request moves the flow on through openStep(0, 2).
                callback.openStep(0, 2);
                break;
            case 20001:
                handleError(msg.arg1, (String) msg.obj);
                break;
            case 20023:
                clickLoginDelayed();
                break;
            default:
                if (msg.obj instanceof String) {
                    showError(true, msg.arg1, (String) msg.obj);
                }
                break;
        }
    }

    /**
     * 426 starts phone binding instead of showing an error; any other code is shown.
     */
    private void handleError(final int code, final String message) {
        switch (code) {
            case 426:       // 未绑定手机
                callback.onBindPhone();
                break;
            default:
                showError(true, code, message);
                break;
        }
    }


    // 点击登录按钮，延时一段时间再处理.
    private void clickLoginDelayed() {
        // Posted on uiHandler so the click runs 400 ms later on the handler's thread. performClick
        // goes through onClick to submitPhoneLogin, so the agreement check and verify-code request
        // run again.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmButton.performClick();
            }
        }, 400);
    }

    private void submitPhoneLogin() {
        // Uses isShown, not isEnabled, so the agreement is enforced only while the checkbox and
        // all its ancestors are visible.
        if (privacyCheckBox.isShown() && !privacyCheckBox.isChecked()) {
            showError(true, 0, getString(R.string.login_error_tip_not_agree_privacy));
        } else {
            showError(false, 0, null);              // 隐藏错误提示
            // 请求验证码接口
            callback.requestVerifyCode(accountInput.getText().toString().trim(), "login", true, ViewUtils.getPhoneText(countryCodeButton, false));
        }
    }

    /**
     * 更新登录按钮的状态
     */
    void updateLoginButtonState() {
        // Only the phone is required, so any non-empty text, even spaces, enables the button.
        confirmButton.setEnabled(!TextUtils.isEmpty(accountInput.getText()));
    }

    public void setPresenter(LoginFlowCallback presenter) {
        this.callback = presenter;
    }
}
