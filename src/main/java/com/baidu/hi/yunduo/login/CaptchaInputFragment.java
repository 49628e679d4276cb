/*
 * Image captcha screen (flags 4 | 0x20). On setup and each time it is shown, it clears the input,
 * spins the refresh icon, asks the callback for a new captcha and hides the error. UIEvent 20004
 * delivers the bitmap, 20005 reports a load failure, 20006 means the captcha passed, and 20007
 * reloads with an error. Confirm sends the trimmed input.
 */
package com.baidu.hi.yunduo.login;

import android.graphics.Bitmap;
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

public class CaptchaInputFragment extends BaseLoginFragment implements View.OnClickListener {

  /**
   * The callback is set before the view exists, which setupViews needs because it calls
   * callback.requestCaptcha at once.
   */
  public static CaptchaInputFragment newInstance(LoginFlowCallback callback) {
    CaptchaInputFragment fragment = new CaptchaInputFragment();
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
    return R.layout.fragment_input_captcha;
  }

  @Override
  protected int getSectionFlags() {
    // 图片验证码 | 导航栏
    return 36;
  }

  @Override
  protected void setupViews(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
    confirmButton.setText(R.string.login_button_login);
    confirmButton.setOnClickListener(this);

    captchaRefresh.setOnClickListener(this);
    captchaImage.setOnClickListener(this);
    captchaInput.addTextChangedListener(captchaWatcher);

    navBackButton.setBackgroundResource(R.drawable.selector_close_btn);

    reloadCaptcha();
  }

  /**
   * Clearing the text fires captchaWatcher, which disables confirm until the user types into the
   * new captcha.
   */
  private void reloadCaptcha() {
    captchaInput.setText(null);
    startCaptchaRefreshAnimation();
    callback.requestCaptcha();
    showError(false, 0, null);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_confirm: {
        // The error is hidden right after sending; any failure comes back later as a 20007
        // message.
        callback.verifyCaptcha(captchaInput.getText().toString().trim(), "login");
        showError(false, 0, null);
        break;
      }
      case R.id.captcha_img:
      case R.id.refresh_captcha: {
        reloadCaptcha();
        break;
      }
      case R.id.navibar_backward: {
        hideKeyboard(accountInput);
        super.onClick(v);
        break;
      }
      default: {
        super.onClick(v);
        break;
      }
    }
  }

  /**
   * A fresh captcha is requested every time the screen is shown again.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    if (!hidden) {
      reloadCaptcha();
    }
  }

  @Override
  protected void handleUiMessage(Message msg) {
    switch (msg.what) {
      // 20004 carries a Bitmap in obj. 20005 and 20007 carry an error code in arg1 and a message
      // string in obj.
      case 20004: {
        captchaImage.setImageBitmap((Bitmap) msg.obj);
        showKeyboard(captchaInput);
        stopCaptchaRefreshAnimation();
        break;
      }
      case 20005: {
        stopCaptchaRefreshAnimation();
        showError(true, msg.arg1, (String) msg.obj);
        break;
      }
      case 20006: {
        // 验证成功主动跳转
        callback.popToFragment("LoginBySmsFragment");
        UIEvent.getInstance().sendEvent(20023);
        break;
      }
      case 20007: {
        reloadCaptcha();
        showError(true, msg.arg1, (String) msg.obj);
        break;
      }
    }
  }

  /**
   * Created when the fragment is constructed, before setupViews attaches it. Confirm stays enabled
   * for any non-empty text, including spaces only.
   */
  private TextWatcher captchaWatcher = new SimpleTextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      confirmButton.setEnabled(!TextUtils.isEmpty(captchaInput.getText()));
    }
  };

  @Override
  public void onDestroyView() {
    UIEvent.getInstance().unregisterHandler(uiHandler);
    super.onDestroyView();
  }
}
