/*
 * SMS verification screen that uses the segmented PIN field (flags 0x10 | 0x20). viewType, set
 * through configure or setViewType, decides what back does, whether the forward "verify by old
 * password" link shows, whether input is kept on return, and which step follows success. A
 * completed PIN goes to verifySmsCode or resetPasswordWithCode, depending on the verify-code
 * action in the login data.
 */
package com.baidu.hi.yunduo.login;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.yunduo.R;
import com.baidu.hi.yunduo.logindata.LoginData;
import com.baidu.hi.yunduo.widget.PinEntryEditText;

/**
 * 输入手机验证码的fragment
 */

public class SmsVerifyFragment extends BaseLoginFragment implements View.OnClickListener, PinEntryEditText.OnPinEnteredListener {

  public static SmsVerifyFragment newInstance(LoginFlowCallback callback) {
    SmsVerifyFragment fragment = new SmsVerifyFragment();
    fragment.setCallback(callback);
    return fragment;
  }

  public void setCallback(LoginFlowCallback callback) {
    this.callback = callback;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_input_sms_verify_code;
  }

  /**
   * 48 is 0x10 | 0x20. titleHint, used by updatePhoneHint, is looked up by the base class
   * regardless of flags.
   */
  @Override
  protected int getSectionFlags() {
    // 短信验证码分格输入 | 导航栏
    return 48;
  }

  @Override
  protected void setupViews(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
    // The countdown on the resend view starts only here, when the view is first created; later
    // showings restart it through reset.
    updatePhoneHint();

    verifyCodeRefresh.startCountDown();
    verifyCodeRefresh.setOnClickListener(this);

    verifyCodePinInput.setAnimateText(true);
    verifyCodePinInput.setOnPinEnteredListener(this);
    navForwardText.setOnClickListener(this);
    navForwardText.setText(R.string.navi_bar_forward_verify_by_old_pwd);

    updateForwardButton();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.navibar_backward: {
        handleBack();
        break;
      }
      case R.id.navibar_forward: {
        // forward按钮下一步到输入旧密码页面
        callback.navigateToStep(4, 0);
        break;
      }
      case R.id.refresh_verify_code: {
        resendCode();
        showError(false, 0, null);
        break;
      }
      default: {
        super.onClick(v);
        break;
      }
    }
  }

  /**
   * Return values of defineOperation; it returns -1 for any other action.
   */
  private static final int VERIFY_CODE_LOGIN = 0;
  private static final int VERIFY_CODE_RESET_PASSWORD = 1;

  @Override
  public void onPinEntered(CharSequence str) {

    showError(false, 0, null);

    // Any action other than "resetpassword" or "login" maps to -1, so the entered PIN is ignored
    // apart from the error being hidden.
    switch (defineOperation(callback.getLoginData().verifyCodeInfo.getAction())) {
      case VERIFY_CODE_LOGIN: {
        callback.verifySmsCode(str.toString(), null);
        break;
      }
      case VERIFY_CODE_RESET_PASSWORD: {
        callback.resetPasswordWithCode(str.toString());
        break;
      }
      default: {
        break;
      }
    }
  }

  private int defineOperation(String action) {
    // The action must not be null, because a switch on a null String throws NullPointerException.
    switch (action) {
      case "resetpassword": {
        return VERIFY_CODE_RESET_PASSWORD;
      }
      case "login": {
        return VERIFY_CODE_LOGIN;
      }
      default: {
        return -1;
      }
    }
  }


  /**
   * Expected values are 0 to 3. For any other value, back does nothing and a successful
   * verification does not navigate.
   */
  private int viewType = 0;

  /**
   * Types 0 and 3 leave the whole flow; types 1 and 2 only call translateFinish.
   */
  private void handleBack() {
    switch (viewType) {
      case 0: {
        callback.exitFlow();
        break;
      }
      case 1: {
        callback.translateFinish();
        break;
      }
      case 2: {
        callback.translateFinish();
        break;
      }
      case 3: {
        callback.exitFlow();
        break;
      }
    }
  }

  private void resendCode() {
    verifyCodePinInput.setText(null);
    LoginData loginData = callback.getLoginData();
    // Resends with the same phone, action and country code, as a text message rather than a voice
    // code.
    callback.requestVerifyCode(loginData.phone, loginData.verifyCodeInfo.getAction(), false, loginData.countryCode);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    if (!hidden) {
      // Type 1 keeps the typed PIN and the running countdown when the screen returns; other types
      // start over.
      if (viewType != 1) {
        verifyCodeRefresh.reset();
        verifyCodePinInput.setText(null);
      }
      updatePhoneHint();
      updateForwardButton();
    }
  }

  @Override
  protected void handleUiMessage(Message msg) {
    switch (msg.what) {
      // These three codes all mean the code was rejected: the PIN is cleared and refocused, and
      // the code and message from the event are shown.
      case 20001:
      case 20003:
      case 20015: {
        verifyCodePinInput.setText(null);
        showKeyboard(verifyCodePinInput);
        showError(true, msg.arg1, (String) msg.obj);
        break;
      }
      case 20002: {
        goToStep();
        break;
      }
      // 20000 restarts the resend countdown from the beginning.
      case 20000: {
        verifyCodeRefresh.reset();
        verifyCodeRefresh.startCountDown();
        break;
      }
      case 20014: {
        callback.showSecondaryVerify();
        break;
      }
      default: {
        break;
      }
    }
  }

  /**
   * Maps viewType 1 to step 3, 2 to step 2 and 3 to step 1, always with flag 2; type 0 stays put.
   */
  private void goToStep() {
    // 输入验证码成功
    int codeHolder;
    switch (viewType) {
      case 1: {
        codeHolder = 3;
        break;
      }
      case 2: {
        codeHolder = 2;
        break;
      }
      case 3: {
        codeHolder = 1;
        break;
      }
      default: {
        return;
      }
    }
    callback.navigateToStep(codeHolder, 2);
  }

  private void updatePhoneHint() {
    String phone = callback.getLoginData().phone;
    // An 11-digit number is grouped 3-4-4. With countryCode "86", "12345678901" is shown as "+86
    // 123 4567 8901"; other lengths are shown ungrouped. The phone must not be null.
    if (phone.length() == 11) {
      phone = phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7, 11);
    }
    phone = "+" + callback.getLoginData().countryCode + " " + phone;
    titleHint.setText(getString(R.string.input_verify_fragment_hint, phone));
  }

  private void updateForwardButton() {
    // The forward link to verifying by old password is shown only for viewType 1.
    navForwardText.setVisibility(viewType == 1 ? View.VISIBLE : View.GONE);
    // Posted so that focus and the keyboard are requested after the PIN view is laid out and
    // attached.
    verifyCodePinInput.post(new Runnable() {
      @Override
      public void run() {
        if (viewType != 1) {
          verifyCodePinInput.setText(null);
        }
        verifyCodePinInput.requestFocus();
        showKeyboard(verifyCodePinInput);
      }
    });
  }

  @Override
  public void onDestroyView() {
    UIEvent.getInstance().unregisterHandler(uiHandler);
    super.onDestroyView();
  }

  /**
   * params[0] must be an Integer; the cast unboxes it, so a missing or differently typed argument
   * throws.
   */
  @Override
  public void configure(Object... params) {
    setViewType((int) params[0]);
  }

  /**
   * Returns this so it can be chained after newInstance.
   */
  public SmsVerifyFragment setViewType(int viewType) {
    this.viewType = viewType;
    return this;
  }
}
