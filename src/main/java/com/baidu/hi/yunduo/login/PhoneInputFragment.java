/*
 * Phone number entry screen (flags 1 | 0x20). Country code and phone are restored from the
 * callback's account info on setup and whenever the screen is shown. Every edit is written back to
 * that account info. Confirm requests an SMS code; UIEvent 20008 advances to step 3 with flag 2,
 * and 20009 shows the error it carries.
 */
package com.baidu.hi.yunduo.login;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.yunduo.R;
import com.baidu.hi.yunduo.watcher.SimpleTextWatcher;
import com.baidu.hi.yunduo.utils.ViewUtils;

/**
 * 输入手机号页面，点下一步之后进行获取验证码操作
 */

public class PhoneInputFragment extends BaseLoginFragment implements View.OnClickListener {

  /**
   * The callback must be set before the view is created, because setupViews and restoreInputs read
   * its account info.
   */
  public static PhoneInputFragment newInstance(LoginFlowCallback callback) {
    PhoneInputFragment fragment = new PhoneInputFragment();
    fragment.setCallback(callback);
    return fragment;
  }

  public void setCallback(LoginFlowCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_enter_phone;
  }

  /**
   * 33 is 1 | 0x20: the account section plus the navigation bar.
   */
  @Override
  protected int getSectionFlags() {
    // 账号输入 | 导航栏
    return 33;
  }

  @Override
  protected void setupViews(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
    title.setText(R.string.enter_phone_fragment_title);

    accountInput.addTextChangedListener(phoneWatcher);
    confirmButton.setText(R.string.login_button_fetch_sms_verify);
    confirmButton.setOnClickListener(this);

    restoreInputs();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    if (!hidden) {
      restoreInputs();
    }
  }

  /**
   * Setting the country code fires the hint watcher. Setting the phone fires phoneWatcher, which
   * writes the same value back and refreshes the confirm button. The cursor is then moved to the
   * end of the restored number.
   */
  public void restoreInputs() {
    countryCodeButton.setText(callback.getAccountInfo().countryCode);
    accountInput.setText(callback.getAccountInfo().phone);
    accountInput.setSelection(accountInput.getText().length());

    showKeyboard(accountInput);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_confirm: {
        showError(false, 0, null);
        // The error is cleared first so a stale message is not left showing while the request
        // runs.
        callback.requestSmsCode(accountInput.getText().toString(), ViewUtils.getPhoneText(countryCodeButton, false));
        break;
      }
      default: {
        super.onClick(v);
        break;
      }
    }
  }

  @Override
  protected void handleUiMessage(Message msg) {
    switch (msg.what) {
      case 20008: {
        callback.openStep(3, 2);
        break;
      }
      case 20009: {
        showError(true, msg.arg1, (String) msg.obj);
        break;
      }
      default:
        break;
    }
  }

  /**
   * Keeps the account info phone equal to the field on every keystroke. Confirm is enabled only
   * when the trimmed text is non-empty, so "   " leaves it disabled.
   */
  private TextWatcher phoneWatcher = new SimpleTextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      callback.getAccountInfo().phone = s.toString();
      confirmButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
    }
  };

  @Override
  public void onDestroyView() {
    UIEvent.getInstance().unregisterHandler(uiHandler);
    super.onDestroyView();
  }
}
