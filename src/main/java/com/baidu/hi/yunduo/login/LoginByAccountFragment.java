/*
 * Builds the account-and-password login screen on top of BaseLoginFragment, whose inherited
 * inputs, buttons and uiHandler are wired up in setupViews. Edits run text watchers that copy the
 * phone into the account info shared through callback, reset the fields that depend on it and
 * enable confirm only when every visible field is filled. refreshAccountView chooses between a
 * blank form and a welcome-back form for the last user, and runs again whenever the fragment is
 * shown. Clicks become login, captcha or verify-code requests to callback, and its replies arrive
 * in handleUiMessage, which reveals the captcha or verify-code row and shows errors.
 */
package com.baidu.hi.yunduo.login;

import android.graphics.Bitmap;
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

public class LoginByAccountFragment extends BaseLoginFragment implements View.OnClickListener {

    /**
     * Attached to all four inputs, so any edit rechecks whether the confirm button may be enabled.
     */
    private TextWatcher accountTextWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButtonState();
        }
    };

    /**
     * Only on the account input. It keeps the text from before an edit so afterTextChanged can
     * tell a real change from the same value being set again, as when refreshAccountView writes
     * back the stored phone.
     */
    private TextWatcher phoneTextWatcher = new SimpleTextWatcher() {

        private CharSequence previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Copied to a String because the CharSequence passed in is the live buffer that the
            // edit is about to change.
            previousText = s == null ? null : s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A new phone means the password, captcha and verify code belong to the old account,
            // so they are cleared and the extra rows hidden.
            if (s == null || !TextUtils.equals(s, previousText)) { // 仅在文本改变的时候做些操作
                passwordInput.setText(null);
                captchaInput.setText(null);
                verifyCodeInput.setText(null);
                callback.getAccountInfo().phone = s.toString();
                showError(false, 0, null);                  // 隐藏错误提示
                ViewUtils.hide(verifyCodeContainer,captchaContainer);   // 隐藏可能存在的 验证码和图片验证码输入框
            }
        }
    };

    /**
     * Keeps the agreement choice in the shared account info so refreshAccountView can restore it
     * when the screen is shown again.
     */
    private CompoundButton.OnCheckedChangeListener privacyCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            callback.getAccountInfo().wc = isChecked;
        }
    };

    private PrivacyAgreementCheckBox privacyCheckBox;

    // 切换此View，隐藏输入文本锁框，展示欢迎信息
    private ViewSwitcher accountInputSwitcher;
    /**
     * Filled only when the switcher shows its welcome child.
     */
    private SimpleDraweeView welcomeAvatar;
    private AppCompatTextView welcomePhoneNum;

    /**
     * Returns to the blank form; enabled and visible only while the welcome form is shown.
     */
    private TextView useOtherAccountView;


    /**
     * Sets callback before the view is built, because setupViews, the watchers and the listeners
     * all dereference it.
     */
    public static LoginByAccountFragment newInstance(LoginFlowCallback presenter) {
        LoginByAccountFragment fragment = new LoginByAccountFragment();
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login_by_account;
    }

    @Override
    protected int getSectionFlags() {
        return 47;
    }

    /**
     * Uses the inherited views (accountInput, confirmButton, captcha and verify-code controls), so
     * the base class must have bound them already. It ends with refreshAccountView so the first
     * layout already reflects the stored account and the last user.
     */
    @Override
    protected void setupViews(@NonNull View root, @Nullable Bundle savedInstanceState) {
        accountInputSwitcher = root.findViewById(R.id.account_input_switcher);

        welcomeAvatar = root.findViewById(R.id.welcome_avatar);
        welcomePhoneNum = root.findViewById(R.id.welcome_phoneNum);
        useOtherAccountView = root.findViewById(R.id.welcome_use_other_account);
        useOtherAccountView.setOnClickListener(this);

        // 隐藏返回按钮
        root.findViewById(R.id.navibar_backward).setVisibility(View.GONE);
        TextView jumpButton = root.findViewById(R.id.navibar_forward);
        jumpButton.setText(R.string.navi_bar_forward_login_by_phone);
        jumpButton.setOnClickListener(this);

        verifyCodeRefresh.setOnClickListener(this);
        captchaRefresh.setOnClickListener(this);
        captchaImage.setOnClickListener(this);

        confirmButton.setOnClickListener(this);
        confirmButton.setText(R.string.login_button_login);

        // The account input carries both watchers: one resets the dependent fields on a phone
        // change, the other rechecks the button.
        accountInput.addTextChangedListener(phoneTextWatcher);
        accountInput.addTextChangedListener(accountTextWatcher);
        passwordInput.addTextChangedListener(accountTextWatcher);
        captchaInput.addTextChangedListener(accountTextWatcher);
        verifyCodeInput.addTextChangedListener(accountTextWatcher);

        root.findViewById(R.id.forget_password).setOnClickListener(this);

        privacyCheckBox = root.findViewById(R.id.privacy_agreement_checkbox);
        privacyCheckBox.setOnCheckedChangeListener(privacyCheckedListener);

        refreshAccountView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshAccountView();
        }
    }

    /**
     * Restores the stored country code, phone and agreement, then picks a form. The welcome form
     * needs a saved last user, a current user and a complete region. The blank form is used only
     * when no last user is saved, so with a saved last user but no usable current user neither
     * branch runs and the switcher keeps its child. Each branch acts only when the switcher
     * actually changes, so showing the fragment again does not reload the avatar or reset the
     * title.
     */
    private void refreshAccountView() {
        countryCodeButton.setText(callback.getAccountInfo().countryCode);
        accountInput.setText(callback.getAccountInfo().phone);
        // Puts the cursor after the restored phone.
        accountInput.setSelection(accountInput.getText().length());
        privacyCheckBox.setChecked(callback.getAccountInfo().wc);

        // 获取当前登录用户.
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        // 展示欢迎后的UI
        if (LoginPrefs.hasLastUserInfo() && userInfo != null && ViewUtils.isRegionComplete(userInfo)) {
            if (accountInputSwitcher.getDisplayedChild() != 1) {
                accountInputSwitcher.setDisplayedChild(1);

                title.setText(getString(R.string.login_title_welcome_back, ViewUtils.getDisplayNameSuffix(userInfo)));
                ImageLoader.getInstance().loadFriendAvatar(userInfo.avatar, userInfo.imid, welcomeAvatar);

                // Replacing the restored phone with the last user's fires phoneTextWatcher, which
                // clears the password, captcha and verify code when the two differ.
                final String phone = userInfo.getPhone();
                accountInput.setText(phone);
                welcomePhoneNum.setText(ViewUtils.formatPhoneNumber(userInfo.getCountryOrRegion(), phone));
                // A region of "86" is shown as "+86".
                countryCodeButton.setText(String.format(Locale.getDefault(), "+%s", userInfo.getCountryOrRegion()));

                // The error tip's top margin differs between the two forms; the other branch
                // restores the normal margin.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleError.getLayoutParams();
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.login_error_tips_margin_top_welcome);
                titleError.setLayoutParams(params);

                // 展示欢迎后，不需要用户协议
                privacyCheckBox.setEnabled(false);
                // Disabled rather than removed, so submitAccountLogin, which tests isEnabled,
                // skips the agreement check on the welcome form.
                privacyCheckBox.setAlpha(0f);

                useOtherAccountView.setEnabled(true);
                useOtherAccountView.setAlpha(1f);

            }
        } else if (!LoginPrefs.hasLastUserInfo()) {
            if (accountInputSwitcher.getDisplayedChild() != 0) {
                accountInputSwitcher.setDisplayedChild(0);
                title.setText(R.string.login_title);
                // Clearing the input also fires phoneTextWatcher, which stores an empty string as
                // the shared phone.
                accountInput.setText(null);
                countryCodeButton.setText(R.string.default_country_code);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleError.getLayoutParams();
                params.topMargin = getResources().getDimensionPixelSize(R.dimen.login_error_tips_margin_top_normal);
                titleError.setLayoutParams(params);

                privacyCheckBox.setEnabled(true);
                privacyCheckBox.setAlpha(1f);

                useOtherAccountView.setEnabled(false);
                useOtherAccountView.setAlpha(0f);

                // Drops any captcha or verify-code row left from the welcome user's attempts.
                ViewUtils.hide(captchaContainer, verifyCodeContainer);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ids not listed here go to the base class.
        switch (view.getId()) {
            case R.id.btn_confirm:
                submitAccountLogin();
                break;
            case R.id.captcha_img:
            case R.id.refresh_captcha:
                refreshCaptcha();
                break;
            case R.id.forget_password:
                callback.onLoginFailed();   // 切换至 忘记密码 UI
                break;
            case R.id.navibar_forward:
                // The forward button, labelled for phone login, only calls the callback's
                // hideLoading.
                callback.hideLoading();
                break;
            case R.id.refresh_verify_code:
                // Asks for a new verify code for the typed phone with the bare country code; the
                // phone-login screen passes true where this passes false.
                callback.requestVerifyCode(accountInput.getText().toString(), "login", false,
                        ViewUtils.getPhoneText(countryCodeButton, false));
                break;
            case R.id.welcome_use_other_account:
                // Forgetting the last user makes refreshAccountView take the blank-form branch.
                LoginPrefs.clearLastUserInfo();
                refreshAccountView();
                break;
            default:
                super.onClick(view);
        }
    }

    @Override
    protected void handleUiMessage(Message msg) {
        // 20000 starts the resend countdown and focuses the verify-code input; 20004 carries the
        // captcha Bitmap; 20005 and 20007 also end or restart a captcha fetch; 20016 hands over to
        // secondary verification. Other codes are ignored.
        switch (msg.what) {
            case 20000:
                verifyCodeRefresh.startCountDown();
                showKeyboard(verifyCodeInput);
                break;
            case 20001:
                handleError(msg.arg1, (String) msg.obj);
                break;
            case 20004:
                captchaImage.setImageBitmap((Bitmap) msg.obj);
                ViewUtils.show(captchaContainer);
                ViewUtils.hide(verifyCodeContainer);
                showKeyboard(captchaInput);
                stopCaptchaRefreshAnimation();
                // The captcha row is now visible and empty, so the button is disabled until an
                // answer is typed.
                updateLoginButtonState();
                break;
            case 20005:
                stopCaptchaRefreshAnimation();
                handleError(msg.arg1, (String) msg.obj);
                break;
            case 20007:
                showError(true, msg.arg1, (String) msg.obj);
                refreshCaptcha();
                break;
            case 20016:
                callback.showSecondaryVerify();
                break;
            case 20017:
                handleError(msg.arg1, (String) msg.obj);
                break;
            default:
                break;
        }
    }

    // 提交账号信息，进行登录
    private void submitAccountLogin() {
        // The agreement is enforced only while the checkbox is enabled, which the welcome form
        // turns off.
        if (privacyCheckBox.isEnabled() && !privacyCheckBox.isChecked()) {
            showError(true, 0, getString(R.string.login_error_tip_not_agree_privacy));
        } else {
            showError(false, 0, null);
            // All four values are trimmed and sent whether or not their rows are visible.
            String phone = accountInput.getText().toString().trim();
            String password = passwordInput.getText().toString().trim();
            String captcha = captchaInput.getText().toString().trim();
            String verifyCode = verifyCodeInput.getText().toString().trim();
            String countryCode = ViewUtils.getPhoneText(countryCodeButton, false);
            callback.submitRegistration(phone, password, countryCode, captcha, verifyCode);
        }
    }

    /**
     * Always shows the error first. 405 clears the password and then falls through into the
     * captcha refresh shared with 426, 427 and 429. 493 swaps the captcha row for the verify-code
     * row, resets its countdown and rechecks the button, which stays disabled until a code is
     * typed.
     */
    private void handleError(final int code, final String message) {
        showError(true, code, message);

        switch (code) {
            case 405:
                passwordInput.setText(null);
            case 427:
            case 426:
            case 429:
                refreshCaptcha();
                break;
            case 493:
                ViewUtils.show(verifyCodeContainer);
                ViewUtils.hide(captchaContainer);
                verifyCodeRefresh.reset();
                updateLoginButtonState();
                break;
            default:
                break;
        }
    }

    /**
     * The old answer is cleared first, so the button stays disabled until the new captcha is
     * answered; the animation stops when message 20004 or 20005 arrives.
     */
    private void refreshCaptcha() {
        captchaInput.setText(null);
        startCaptchaRefreshAnimation();
        callback.requestCaptcha();
    }

    @Override
    public void onDestroyView() {
        // The handler is unregistered before super so no UI message reaches views that are being
        // destroyed.
        UIEvent.getInstance().unregisterHandler(uiHandler);
        super.onDestroyView();
    }

    public void setPresenter(LoginFlowCallback presenter) {
        this.callback = presenter;
    }

    /**
     * 更新登录按钮的状态
     */
    void updateLoginButtonState() {
        // For example, with phone and password typed but the captcha row visible and empty, the
        // button stays disabled. isShown is also false when an ancestor is hidden, so hidden rows
        // never block login.
        confirmButton.setEnabled(!TextUtils.isEmpty(accountInput.getText().toString())
                && !TextUtils.isEmpty(passwordInput.getText().toString())
                && (!captchaInput.isShown() || !TextUtils.isEmpty(captchaInput.getText().toString()))
                && (!verifyCodeInput.isShown() || !TextUtils.isEmpty(verifyCodeInput.getText().toString()))
        );
    }
}
