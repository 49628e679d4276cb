/*
 * Base class for the login screens. A subclass supplies a layout id and a bitmask of input
 * sections. onCreateView inflates the layout, looks up only the views of the sections whose bits
 * are set, wires their shared behaviour, and then hands off to setupViews. UIEvent messages reach
 * the subclass's handleUiMessage through a weakly held Handler. That handler is registered once
 * the view exists and whenever the fragment is shown, and unregistered when it is hidden or its
 * view is destroyed. The callback field is set by subclasses and is where screens read and write
 * the login state they share.
 */
package com.baidu.hi.yunduo.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.hi.activities.CountrySelectActivity;
import com.baidu.hi.kpswitch.util.KeyboardUtil;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.yunduo.R;
import com.baidu.hi.yunduo.watcher.SimpleTextWatcher;
import com.baidu.hi.yunduo.utils.ViewUtils;
import com.baidu.hi.yunduo.widget.PinEntryEditText;
import com.baidu.hi.yunduo.widget.VerifyCodeRefreshTextView;

import java.lang.ref.WeakReference;

public abstract class BaseLoginFragment extends Fragment implements View.OnClickListener {
  /**
   * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
   * constructs the fragment.
   */
  protected Handler uiHandler = new ActivityHandler(this);
  /**
   * Stays null in this class; subclasses assign it through their setCallback. onActivityResult
   * checks it for null, but the subclasses dereference it freely, so it must be set before the
   * view is created.
   */
  protected LoginFlowCallback callback;

  /**
   * View fields are filled in onCreateView; fields that belong to a section whose flag bit is
   * clear stay null.
   */
  protected TextView title;
  protected TextView titleHint;
  protected TextView titleError;
  protected Button confirmButton;
  protected ImageView navBackButton;
  protected TextView navForwardText;

  protected AppCompatEditText passwordInput;
  protected ImageView passwordClear;
  protected CheckBox passwordEyeToggle;
  protected View passwordLine;

  protected TextView countryCodeButton;
  protected EditText accountInput;
  protected ImageView accountClear;
  protected View accountLine;

  protected View verifyCodeContainer;
  protected EditText verifyCodeInput;
  protected ImageView verifyCodeClear;
  protected PinEntryEditText verifyCodePinInput;
  protected VerifyCodeRefreshTextView verifyCodeRefresh;
  protected View verifyCodeLine;

  protected View captchaContainer;
  protected EditText captchaInput;
  protected ImageView captchaClear;
  protected ImageView captchaImage;
  protected View captchaRefresh;
  protected View captchaLine;
  /**
   * Created lazily on the first captcha spin and reused for every later one.
   */
  private Animator.AnimatorListener animatorListener;

  /**
   * Holds its fragment only weakly, so a queued message does not keep a discarded fragment alive.
   * Messages that arrive after the fragment has been collected are dropped.
   */
  private static class ActivityHandler extends Handler {
    private WeakReference<BaseLoginFragment> ownerRef;

    private ActivityHandler(BaseLoginFragment owner) {
      ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
      BaseLoginFragment owner = ownerRef.get();
      if (owner != null) {
        owner.handleUiMessage(msg);
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Inflated with attachToRoot false because the fragment framework attaches the returned view
    // itself.
    final View rootView = inflater.inflate(getLayoutId(), container, false);
    // Bits: 1 account, 2 password, 4 image captcha, 8 text verify code, 0x10 segmented PIN code,
    // 0x20 navigation bar. For example, 36 is 4 | 0x20.
    int sectionFlags = getSectionFlags();

    title = (TextView) rootView.findViewById(R.id.title);
    titleHint = (TextView) rootView.findViewById(R.id.title_hint);
    titleError = (TextView) rootView.findViewById(R.id.title_error_tips);
    confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);

    // 账号输入区域
    if ((sectionFlags & 1) != 0) {
      countryCodeButton = (TextView) rootView.findViewById(R.id.button_choose_country_code);
      countryCodeButton.setOnClickListener(this);
      // The watcher is attached before any text is set, so the country code a subclass sets later
      // also updates the account hint.
      countryCodeButton.addTextChangedListener(new CountryCodeWatcher(this));

      accountInput = (EditText) rootView.findViewById(R.id.account_input);
      accountClear = (ImageView) rootView.findViewById(R.id.account_input_clear);
      accountLine = rootView.findViewById(R.id.account_input_line);

      ViewUtils.bindClearButton(accountInput, accountClear);
    }

    // 密码输入区域
    if ((sectionFlags & 2) != 0) {
      passwordInput = (AppCompatEditText) rootView.findViewById(R.id.password_input);
      passwordClear = (ImageView) rootView.findViewById(R.id.password_input_clear);
      passwordEyeToggle = (CheckBox) rootView.findViewById(R.id.password_input_eye);
      passwordLine = rootView.findViewById(R.id.password_input_line);

      ViewUtils.bindPasswordToggle(passwordInput, passwordEyeToggle);
      ViewUtils.bindClearButton(passwordInput, passwordClear);
    }

    // 图片验证码区域
    if ((sectionFlags & 4) != 0) {
      captchaContainer = rootView.findViewById(R.id.widget_captcha_input);
      captchaInput = (EditText) rootView.findViewById(R.id.captcha_input);
      captchaClear = (ImageView) rootView.findViewById(R.id.captcha_input_clear);
      captchaImage = (ImageView) rootView.findViewById(R.id.captcha_img);
      captchaRefresh = rootView.findViewById(R.id.refresh_captcha);
      captchaLine = rootView.findViewById(R.id.captcha_input_line);

      ViewUtils.bindClearButton(captchaInput, captchaClear);
    }

    // 短信验证码文本输入区域
    if ((sectionFlags & 8) != 0) {
      verifyCodeContainer = rootView.findViewById(R.id.widget_verify_code_input);
      verifyCodeInput = (EditText) rootView.findViewById(R.id.verify_code_input);
      verifyCodeClear = (ImageView) rootView.findViewById(R.id.verify_code_input_clear);
      verifyCodeRefresh = (VerifyCodeRefreshTextView) rootView.findViewById(R.id.refresh_verify_code);
      verifyCodeLine = rootView.findViewById(R.id.verify_code_input_line);
    }

    // 短信验证码分格输入区域
    if ((sectionFlags & 0x10) != 0) {
      verifyCodePinInput = (PinEntryEditText) rootView.findViewById(R.id.verify_code_input_sep);
      // Both verify-code sections look up the same refresh view id, so setting both bits assigns
      // the same view twice.
      verifyCodeRefresh = (VerifyCodeRefreshTextView) rootView.findViewById(R.id.refresh_verify_code);
    }

    // 导航栏
    if ((sectionFlags & 0x20) != 0) {
      navBackButton = (ImageView) rootView.findViewById(R.id.navibar_backward);
      navBackButton.setOnClickListener(this);

      navForwardText = (TextView) rootView.findViewById(R.id.navibar_forward);
    }

    // Runs after every enabled section has been looked up, so subclasses may use the fields of
    // those sections here.
    setupViews(rootView, savedInstanceState);

    return rootView;
  }

  @Override
  public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    UIEvent.getInstance().registerHandler(uiHandler);
  }

  protected abstract void setupViews(@NonNull View rootView, @Nullable Bundle savedInstanceState);

  /**
   * Does nothing by default; subclasses override it to receive arguments after construction.
   */
  public void configure(Object... params) {

  }

  @Override
  public void onClick(View v) {
    // Handles only the two listeners this class registers. Subclasses pass the ids they do not
    // handle down to here.
    switch (v.getId()) {
      case R.id.button_choose_country_code: {
        CountrySelectActivity.selectCountryCode(this);
        break;
      }
      case R.id.navibar_backward: {
        Activity activity = getActivity();
        if (activity != null) {
          activity.onBackPressed();
        }
        break;
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Applies only an OK result that carries data for request code 101. The extra gets a "+"
    // prefix, so "86" becomes "+86", which is shown and also stored in the callback's account
    // info.
    if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null) {
      String code = "+" + data.getStringExtra("country_code");
      countryCodeButton.setText(code);
      if (callback != null) {
        callback.getAccountInfo().countryCode = code;
      }
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Hidden screens stop handling events, so only the visible screen reacts to shared UIEvent
    // messages.
    if (hidden) {
      UIEvent.getInstance().unregisterHandler(uiHandler);
    } else {
      UIEvent.getInstance().registerHandler(uiHandler);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Stops messages reaching views that no longer exist.
    UIEvent.getInstance().unregisterHandler(uiHandler);
  }

  /**
   * Called on the handler's thread, and only while the handler is registered with UIEvent.
   */
  protected abstract void handleUiMessage(Message message);

  protected abstract int getSectionFlags();

  /**
   * Does nothing when the layout has no error tip view. INVISIBLE rather than GONE keeps the tip's
   * space, so hiding it does not shift the layout.
   */
  protected void showError(boolean visible, int code, String msg) {
    if (titleError != null) {
      titleError.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
      ViewUtils.applyTipsText(titleError, callback, code, msg);
    }
  }

  /**
   * The keyboard is shown 100 ms later on the view's queue rather than at once; a null view is
   * ignored.
   */
  protected void showKeyboard(final View v) {
    if (v != null) {
      v.postDelayed(new Runnable() {
        @Override
        public void run() {
          KeyboardUtil.showKeyboard(v);
        }
      }, 100);
    }
  }

  protected void hideKeyboard(final View v) {
    if (v != null) {
      v.postDelayed(new Runnable() {
        @Override
        public void run() {
          KeyboardUtil.hideKeyboard(v);
        }
      }, 100);
    }
  }

  protected abstract int getLayoutId();

  protected void startCaptchaRefreshAnimation() {
    // Does nothing unless the captcha section is enabled and its refresh view was found.
    if ((getSectionFlags() & 4) != 0 && captchaRefresh != null) {
      if (animatorListener == null) {
        // Each completed turn starts another 360-degree turn from the current angle (0 to 360,
        // then 720, and so on). The icon therefore keeps spinning until
        // stopCaptchaRefreshAnimation removes this listener.
        animatorListener = new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            captchaRefresh.animate().rotation(captchaRefresh.getRotation() + 360f).start();
          }
        };
      }

      // A null interpolator makes ValueAnimator interpolate linearly, so each 400 ms turn runs at
      // an even speed.
      captchaRefresh.animate()
          .rotation(captchaRefresh.getRotation() + 360f)
          .setInterpolator(null)
          .setDuration(400)
          .setListener(animatorListener)
          .start();
    }
  }

  /**
   * Cancel leaves the icon at whatever angle it had reached. The listener is taken off first, or
   * the end that cancel reports would start the turn again.
   */
  protected void stopCaptchaRefreshAnimation() {
    if ((getSectionFlags() & 4) != 0 && captchaRefresh != null) {
      captchaRefresh.animate().setListener(null).cancel();
    }
  }

  /**
   * Chooses the account hint from the country code text: the domestic phone hint when the text
   * equals the default country code string, otherwise the worldwide one. It is attached only with
   * the account section, so accountInput is set.
   */
  private static class CountryCodeWatcher extends SimpleTextWatcher {
    private WeakReference<BaseLoginFragment> ownerRef;

    CountryCodeWatcher(BaseLoginFragment owner) {
      ownerRef = new WeakReference<>(owner);
    }

    @Override
    public void afterTextChanged(Editable s) {
      BaseLoginFragment owner = ownerRef.get();
      if (owner != null) {
        String hint = owner.getString(R.string.default_country_code).equals(s.toString())
            ? owner.getString(R.string.login_input_hint_phone)
            : owner.getString(R.string.login_input_hint_phone_worldwide);
        owner.accountInput.setHint(hint);
      }
    }
  }
}
