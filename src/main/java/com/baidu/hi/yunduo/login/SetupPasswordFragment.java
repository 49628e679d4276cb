/*
 * Shows one password page whose title, fields and submit action change with viewType. Each time
 * the page becomes visible, refreshViews clears both inputs and any error and puts the keyboard on
 * the first field to fill. Submitting hands the password to the login-flow callback, after storing
 * a token in the shared LoginData for types 0, 2 and 3. The outcome comes back as UI event 20010,
 * which leaves the page, or 20011, which shows the error.
 */
package com.baidu.hi.yunduo.login;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.yunduo.R;
import com.baidu.hi.yunduo.logindata.LoginData;
import com.baidu.hi.yunduo.watcher.SimpleTextWatcher;

/**
 * Sets a password. View types: 0 the first password after an SMS login of a new account, 1 a
 * forgotten password after its reset code was checked, 2 and 3 a new password while logged in
 * after an SMS code was checked, 4 a new password while logged in after typing the old one.
 */
public class SetupPasswordFragment extends BaseLoginFragment implements View.OnClickListener {

    private int viewType = 0;
    private EditText oldPasswordInput;

    public static SetupPasswordFragment newInstance(LoginFlowCallback callback) {
        SetupPasswordFragment fragment = new SetupPasswordFragment();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_password;
    }

    @Override
    protected int getSectionFlags() {
        // 密码输入 | 导航栏
        return 34;
    }

    @Override
    protected void setupViews(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        oldPasswordInput = (EditText) rootView.findViewById(R.id.old_password_input);
        confirmButton.setOnClickListener(this);
        navForwardText.setVisibility(View.GONE);
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateConfirmButton();
            }
        };
        passwordInput.addTextChangedListener(watcher);
        oldPasswordInput.addTextChangedListener(watcher);
        refreshViews();
    }

    @Override
    public void configure(Object... params) {
        // Unboxes the first parameter, so it must be an Integer; a missing parameter throws. The
        // views are not refreshed here but by the next setupViews or onHiddenChanged(false).
        viewType = (int) params[0];
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshViews();
        }
    }

    private void refreshViews() {
        // Type 0 gets the set-password title, 4 the change-password title, and 1, 2 and 3 the
        // reset title.
        title.setText(viewType == 0 ? R.string.login_set_password_title
                : viewType == 4 ? R.string.login_change_password_title : R.string.login_reset_password_title);
        oldPasswordInput.setVisibility(viewType == 4 ? View.VISIBLE : View.GONE);
        // Both fields are cleared on every show, so a password typed under one view type never
        // carries over to the next.
        oldPasswordInput.setText(null);
        passwordInput.setText(null);
        showError(false, 0, null);
        updateConfirmButton();
        showKeyboard(viewType == 4 ? oldPasswordInput : passwordInput);
    }

    private void updateConfirmButton() {
        // Every type needs a new password, and type 4 needs the old one as well. The shared
        // watcher on both fields reruns this check on each edit.
        confirmButton.setEnabled(!TextUtils.isEmpty(passwordInput.getText())
                && (viewType != 4 || !TextUtils.isEmpty(oldPasswordInput.getText())));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm: {
                showError(false, 0, null);
                submit(passwordInput.getText().toString());
                break;
            }
            case R.id.navibar_backward: {
                leave();
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    private void submit(String password) {
        LoginData loginData = callback.getLoginData();
        // Types 2 and 3 fall to the default branch with any other value and take the token given
        // when the SMS code was checked. Type 0 takes instead the set-password token from the SMS
        // login's extras. Type 1 stores no token here.
        switch (viewType) {
            case 0: {
                loginData.token = loginData.loginResultExtras.getSetPwdToken();
                callback.showMessage(password);
                break;
            }
            case 1: {
                callback.showFragment(password);
                break;
            }
            case 4: {
                callback.loginWithPassword(oldPasswordInput.getText().toString(), password);
                break;
            }
            default: {
                loginData.token = loginData.verifyCodeInfo.getTokenAfterCheck();
                callback.showMessage(password);
                break;
            }
        }
    }

    /**
     * After the password is set, or on back: a new account goes on to the main screen, a reset
     * forgotten password to the password login, the logged-in cases close the page.
     */
    private void leave() {
        // The keyboard is hidden first so it does not stay up over whatever the callback shows
        // next.
        hideKeyboard(passwordInput);
        switch (viewType) {
            case 0: {
                callback.gotoMainActivity();
                break;
            }
            case 1: {
                callback.onRegisterComplete();
                break;
            }
            default: {
                callback.translateFinish();
                break;
            }
        }
    }

    @Override
    protected void handleUiMessage(Message msg) {
        switch (msg.what) {
            // 20010 means the password was set, so the page leaves just as on back. 20011 carries
            // the server's code in arg1 and its text in obj.
            case 20010: {
                leave();
                break;
            }
            case 20011: {
                showError(true, msg.arg1, (String) msg.obj);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes, so events from a step that finishes later no longer
        // reach a page without views.
        UIEvent.getInstance().unregisterHandler(uiHandler);
        super.onDestroyView();
    }
}
