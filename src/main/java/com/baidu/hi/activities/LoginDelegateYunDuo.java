/*
 * Runs the account-login flow on the login activity as a stack of fragments held in one container.
 * Each page calls this class through LoginFlowCallback; most calls go on to LoginPresenter, and
 * presenter results come back as callbacks that switch pages with openFragment. startLoading and
 * cancelLogin show and hide a loading dialog guarded by a 60-second timeout. Message 0 marks a
 * finished login: the user then goes to the set-password page or the main screen, and the Hi token
 * is exchanged for a yunuss value on a background task. showSecondaryVerify builds a login command
 * from the session held by AuthManager.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.baidu.bpit.android.device.ClientInfoHelper;
import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthManager;
import com.baidu.eap.lib.models.LoginResultExtras;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.VerifyCodeInfo;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.SettingLogic;
import com.baidu.hi.protocol.command.LoginCommand;
import com.baidu.hi.ui.MainActivity;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginReport;
import com.baidu.hi.utils.StatusBarUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.ChatViewState;
import com.baidu.hi.yunduo.login.BaseLoginFragment;
import com.baidu.hi.yunduo.login.CaptchaInputFragment;
import com.baidu.hi.yunduo.login.LoginByAccountFragment;
import com.baidu.hi.yunduo.login.LoginByPhoneFragment;
import com.baidu.hi.yunduo.login.LoginFlowCallback;
import com.baidu.hi.yunduo.login.LoginPresenter;
import com.baidu.hi.yunduo.login.PhoneInputFragment;
import com.baidu.hi.yunduo.login.SetupPasswordFragment;
import com.baidu.hi.yunduo.login.SmsVerifyFragment;
import com.baidu.hi.yunduo.logindata.LoginData;
import com.baidu.hi.yunduo.utils.LoginPrefs;
import com.baidu.hi.yunduo.widget.LoadingDialog;

import java.util.List;
import java.util.Locale;

/**
 * Login功能实现类
 */
public class LoginDelegateYunDuo extends LoginDelegate implements LoginFlowCallback {

    private LoadingDialog loadingDialog;
    /**
     * Created with this delegate as its callback; its model holds the phone, country code and
     * verify info shared by all pages.
     */
    private LoginPresenter presenter = new LoginPresenter(this);

    /**
     * 超时结束登录
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * Fires 60 s after the latest startLoading unless cancelLogin removes it first, then closes
     * the dialog and shows a timeout toast.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            cancelLogin();
            Toast.makeText(activity, activity.getString(R.string.timeout), Toast.LENGTH_SHORT).show();
        }
    };

    public static class LoginInfo {
        /**
         * Read from resources each time a LoginInfo is created; phone stays null until set.
         */
        public String countryCode = HiApplication.context.getString(R.string.default_country_code);
        public String phone;
        public boolean rememberMe;
        /** Whether the user agreement and privacy policy box is ticked. */
        public boolean wc;
    }

    public LoginDelegateYunDuo(Login activity) {
        super(activity);
    }

    /**
     * Initialises AuthManager once per process; later calls do nothing while isInit is true.
     */
    public static void init() {
        if (!AuthManager.isInit()) {
            String viewLanguage = HiApplication.getAppLocale().getLanguage();

            String host = Constant.SERVER_HOST;

            // The extra path segment is added to the host only in the "online" environment.
            if (Constant.SERVER_ENV.equals("online")) {
                host += "eap-cas-person";
            }

            // The locale is Chinese when the app language is "zh" in any case and English for
            // every other language.
            AuthManager.initialize(new AppInfo.Builder("YOUR_EAP_APP_KEY", HiApplication.context)
                    .setHost(host)
                    .setLocale("zh".equalsIgnoreCase(viewLanguage) ? Locale.CHINA : Locale.ENGLISH)
                    .setTimeout(5000)
                    .setAppId(HiApplication.getInstance().getAppId()).build());
        }
    }

    /**
     * Builds the first page from the launching intent's extras and copies the non-empty ones into
     * the presenter model.
     */
    private void readIntentExtras() {
        Intent intent = activity.getIntent();
        String fragmentTag = intent.getStringExtra("INTENT_FRAGMENT_TAG");
        String countryCode = intent.getStringExtra("COUNTRY_CODE");
        String phone = intent.getStringExtra("PHONE");
        String action = intent.getStringExtra("ACTION");
        String token = intent.getStringExtra("TOKEN");
        int stage = intent.getIntExtra("VIEW_TYPE", 0);
        // With no page tag in the intent, the SMS login page is opened.
        if (TextUtils.isEmpty(fragmentTag)) {
            // 默认打开短信登录页
            fragmentTag = "LoginBySmsFragment";
        }
        if (!TextUtils.isEmpty(countryCode)) {
            presenter.getModel().countryCode = countryCode;
        }
        if (!TextUtils.isEmpty(phone)) {
            presenter.getModel().phone = phone;
        }
        // Verify info is set only when action and token are both present; one of them alone is
        // ignored.
        if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(token)) {
            presenter.getModel().verifyCodeInfo = new VerifyCodeInfo(token, action);
        }
        // The first page opens with no animation, and the stage extra, 0 when absent, is passed to
        // its configure call.
        openFragment(fragmentTag, 0, false, true, stage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init runs before readIntentExtras, so AuthManager is ready when the first page opens.
        init();

        StatusBarUtil.setStatusBarColor(activity, Color.WHITE, true);
        readIntentExtras();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    public void initView(Context context) {

    }

    @Override
    public void initListener(Context context) {

    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // init only sets the locale once, so the current app language is written back into the
        // existing AppInfo on each resume.
        if (AuthManager.isInit()) {
            String viewLanguage = HiApplication.getAppLocale().getLanguage();
            AppInfo appinfo = AuthManager.getInstance().getAppInfo();
            if (appinfo != null) {
                appinfo.locale = "zh".equalsIgnoreCase(viewLanguage) ? Locale.CHINA : Locale.ENGLISH;
            }
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press of a key repeat is handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // With one entry left on the back stack, popping would leave an empty container, so
            // the activity is finished instead.
            if (mFragmentManager.getBackStackEntryCount() == 1) {
                //如果只有一层的时候，按返回键直接退出
                activity.finish();
                return true;
            }
            Fragment actWasShown = getVisibleFragment();
            // On either login page, back leaves the flow rather than going to the previous page.
            if (actWasShown instanceof LoginByPhoneFragment
                    || actWasShown instanceof LoginByAccountFragment) {
                //如果当前显示的页面是loginBySms 或者loginByPwd，就退出
                activity.finish();
                return true;
            }
        }
        // Other keys, and back on inner pages, return false and are left to the caller.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void hideLoading() {
        // These callbacks each open a fixed page: hideLoading the SMS login page,
        // onRegisterComplete the password login page, onLoginFailed the phone page with a
        // horizontal slide, and onBindPhone the captcha page from the bottom without hiding the
        // current one.
        openFragment("LoginBySmsFragment", 0, false, true);
    }

    @Override
    public void onRegisterComplete() {
        openFragment("LoginByPwdFragment", 0, false, true);
    }

    @Override
    public void onLoginFailed() {
        openFragment("EnterPhoneFragment", 2, true, true);
    }

    @Override
    public void onBindPhone() {
        openFragment("InputCaptchaFragment", 1, true, false);
    }

    @Override
    public void openStep(int stage, int animWay) {
        // The verify page and the set-password page get the stage through configure, with the
        // caller's animation.
        openFragment("InputVerifyFragment", animWay, true, true, stage);
    }

    @Override
    public void navigateToStep(int stage, int animWay) {
        openFragment("SetPasswordFragment", animWay, false, true, stage);
    }

    /**
     * Shows the page for tag, creating it on first use, and puts the change on the back stack
     * under that tag. animWay 2 slides horizontally, 1 slides in from and out to the bottom, and
     * any other value uses no custom animation.
     */
    private void openFragment(String tag, final int animWay, boolean checkForExist, boolean hideCurrent, Object... args) {
        LogUtil.w("LoginDelegateYunDuo", "open fragment " + tag);
        BaseLoginFragment toggleFragment = (BaseLoginFragment) mFragmentManager.findFragmentByTag(tag);
        Fragment current = getVisibleFragment();
        // Nothing happens when the requested page is already the visible one.
        if (current == null || current != toggleFragment) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();

            if (animWay == 2) {
                ft.setCustomAnimations(
                        R.anim.act_start_in_from_right,
                        R.anim.act_start_out_to_left,
                        R.anim.act_finish_in_from_left,
                        R.anim.act_finish_out_to_right);
            } else if (animWay == 1) {
                // The 0 entries leave the outgoing view on push, and the returning view on pop,
                // without animation.
                ft.setCustomAnimations(
                        R.anim.act_start_in_from_bottom,
                        0,
                        0,
                        R.anim.act_finish_out_to_bottom);
            }

            if (toggleFragment == null) {
                toggleFragment = createFragment(tag);
                // 第一次加载时传入参数
                toggleFragment.configure(args);
                // A page already in the manager is reused and shown instead of being added again.
                ft.add(R.id.fragment_container, toggleFragment, tag);
            } else {
                // 显示已有的fragment前重新传入参数
                toggleFragment.configure(args);
                ft.show(toggleFragment);
            }

            // hideCurrent false keeps the current page visible under the new one, as for the
            // captcha page.
            if (hideCurrent && current != null) {
                ft.hide(current);
            }
            // Every change is named with its tag, so popToFragment can later return to that page
            // by name.
            ft.addToBackStack(tag);        //加入到返回栈
            ft.commit();
        }
    }

    /**
     * Maps each of the six tags to its page; any other tag throws a RuntimeException.
     */
    private BaseLoginFragment createFragment(@NonNull String tag) {
        BaseLoginFragment newFragment;
        switch (tag) {
            case "LoginByPwdFragment":
                newFragment = LoginByAccountFragment.newInstance(this);
                break;
            case "LoginBySmsFragment":
                newFragment = LoginByPhoneFragment.newInstance(this);
                break;
            case "InputVerifyFragment":
                newFragment = SmsVerifyFragment.newInstance(this);
                break;
            case "SetPasswordFragment":
                newFragment = SetupPasswordFragment.newInstance(this);
                break;
            case "InputCaptchaFragment":
                newFragment = CaptchaInputFragment.newInstance(this);
                break;
            case "EnterPhoneFragment":
                newFragment = PhoneInputFragment.newInstance(this);
                break;
            default:
                throw new RuntimeException("no such fragment");
        }
        return newFragment;
    }

    /**
     * Returns the first visible fragment in the manager's list order, or null when none is
     * visible.
     */
    private Fragment getVisibleFragment() {
        List<Fragment> fragments = mFragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isVisible()) {
                    return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void exitFlow() {
        // Undoes only the most recent transaction on the back stack.
        mFragmentManager.popBackStack();
    }

    @Override
    public boolean popToFragment(String tag) {
        if (mFragmentManager.findFragmentByTag(tag) != null) {
            // Flag 0 pops the entries above the newest one named tag and keeps that one, so the
            // page becomes visible again; returns false when no fragment has that tag.
            mFragmentManager.popBackStack(tag, 0);
            return true;
        }
        return false;
    }

    @Override
    public void requestVerifyCode(String countryCode, String phone, boolean isCallMe, String token) {
        // These flow callbacks pass their arguments straight to the presenter; its results come
        // back through the other callbacks.
        presenter.sendVerifyCode(countryCode, phone, isCallMe, token);
    }

    @Override
    public void resetPasswordWithCode(String token) {
        presenter.verifyCode(token);
    }

    @Override
    public void requestCaptcha() {
        presenter.loadCaptcha();
    }

    @Override
    public void verifyCaptcha(String target, String captchaId) {
        presenter.checkCaptcha(target, captchaId);
    }

    @Override
    public void showFragment(String targetForgot) {
        presenter.checkToken(targetForgot);
    }

    @Override
    public void verifySmsCode(String registerVerifyToken, String smsCodeInput) {
        presenter.verifySmsCode(registerVerifyToken, smsCodeInput);
    }

    @Override
    public void submitRegistration(String phone, String countryCode, String password, String token, String verifyCode) {
        presenter.register(phone, countryCode, password, token, verifyCode);
    }

    @Override
    public void loginWithPassword(String phone, String smsCodePassword) {
        presenter.loginWithToken(phone, smsCodePassword);
    }

    @Override
    public void showMessage(String verifyToken) {
        presenter.checkVerifyCode(verifyToken);
    }

    @Override
    public void requestSmsCode(String countryCode, String currentPhone) {
        presenter.fetchToken(countryCode, currentPhone);
    }

    @Override
    public LoginData getLoginData() {
        // Pages read and write the shared presenter model through this.
        return presenter.getModel();
    }

    @Override
    public void startLoading() {
        // The dialog is created once and reused; calling again while it is showing does not open a
        // second one.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // Each call restarts the 60000 ms timeout rather than adding a second one.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 60000L);
    }

    @Override
    public void cancelLogin() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Removing the timeout here stops a later timeout toast after the flow has ended.
        timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void handleMessage(Message msg) {
        // Login events from UIEvent: 0 is success, 1 shows a toast built from arg1, obj and arg2,
        // and 8, 17 and 4130 only end loading.
        switch (msg.what) {
            case 0:
                loginSuccess();
                break;

            case 1:
                showToast(msg.arg1, (String) msg.obj, msg.arg2);
                cancelLogin();
                break;

            case 8:
            case 17:
            case 4130:
                cancelLogin();
                break;

            default:
                break;
        }
        // The base class also sees each message, so 8 and 17 still show their toasts. For example,
        // message 0 with request code 4568 does nothing in loginSuccess but opens the share screen
        // in the base class.
        super.handleMessage(msg);
    }

    private void syncAccountIfNeeded() {
        // Runs only for account type 1 when privacySynced is anything other than "1", including
        // null.
        if (AccountManager.getInstance().getCurrentUser().accountType == 1
                && !"1".equals(AccountManager.getInstance().getCurrentUser().privacySynced)) {
            SettingLogic.getInstance().setUserPrivacy();
        }
    }

    @Override
    public void showSecondaryVerify() {
        LoginData loginData = presenter.getModel();
        Session session = AuthManager.getInstance().getSession();
        // Without a session or model nothing is sent.
        if (session != null && loginData != null) {
            UserInfo2 userInfo = new UserInfo2();
            userInfo.autoLogin = false;
            userInfo.setLoginType(4);
            userInfo.setPhone(loginData.phone);
            // The password is empty; the login token set below and hiuss, both taken from the
            // session, go in its place.
            userInfo.setPassword("");
            userInfo.setCountryOrRegion(loginData.countryCode);
            userInfo.type = 1;
            userInfo.setUid(session.getUid());
            userInfo.account = session.getAccount();
            userInfo.setLoginToken(session.getLoginToken());
            // The token that signs the user in to Hi is the user's Hi session (HIUSS, exchanged for the cloud uss).
            userInfo.hiuss = session.getLoginToken();
            userInfo.setDeviceType(ClientInfoHelper.getDeviceType());
            userInfo.setDeviceId(ClientInfoHelper.getBaiduDeviceId(HiApplication.context));

            // Each add call puts one field into the command; the command is stored in LoginLogic
            // before login is called.
            LoginCommand loginRequest = new LoginCommand(userInfo)
                    .addAccount()
                    .addPassword()
                    .addClientVersion()
                    .addPlatform()
                    .addDeviceInfo()
                    .addNetworkType()
                    .addLanguage()
                    .addLoginToken()
                    .addTimestamp()
                    .addCapabilities()
                    .addStatus();
            LoginLogic.getInstance().setLoginCommand(loginRequest);
            LoginLogic.getInstance().login(userInfo, 4, false);
        }
    }

    private void loginSuccess() {
        // A non-zero request code leaves the whole success path to the base class redirect.
        if (requestCode == 0) {

            // The account name of the signed-in user is stored as the last user.
            LoginPrefs.setLastUserInfo(AccountManager.getInstance().getCurrentUser().getAccountName());

            LoginResultExtras loginResultExtras = presenter.getModel().loginResultExtras;
            // Status "1" opens the set-password page with a horizontal slide. Otherwise the main
            // screen opens only when the activity was not launched for a specific page. The
            // privacy sync and the uss exchange (off the main thread) run in every case.
            if (loginResultExtras != null && "1".equals(loginResultExtras.getStatus())) {
                navigateToStep(0, 2);
                cancelLogin();
            } else if (TextUtils.isEmpty(activity.getIntent().getStringExtra("INTENT_FRAGMENT_TAG"))) {
                gotoMainActivity();
            } else {
                cancelLogin();
            }
            syncAccountIfNeeded();
            // The uss exchange runs on TaskExecutor rather than in this event handler.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    fetchYunuss();
                }
            });
        }
    }

    @Override
    public void gotoMainActivity() {
        // The dialog and timeout are cleared before the activity finishes.
        cancelLogin();
        ChatViewState.viewState = 0;
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    @Override
    public void translateFinish() {
        // Forwarded only while the activity is still alive.
        if (ToastUtil.isActivityAlive(activity)) {
            activity.translateFinish();
        }
    }

    @Override
    public LoginInfo getAccountInfo() {
        return presenter.getAccountInfo();
    }

    public static void fetchYunuss() {
        // Runs only for app id "2"; the stored yunuss is cleared first when the login report has
        // not been sent.
        if (HiApplication.getInstance().isAppId("2")) {
            if (!LoginReport.getInstance().isReported()) {
                LoginPrefs.setYunuss("");
            }

            String hiuss = AccountManager.getInstance().getCurrentUser().getHiuss();
            if (!TextUtils.isEmpty(hiuss)) {
                // Called again because this static method can run without onCreate having
                // initialised AuthManager.
                init();
                try {
                    // On success the new value replaces the stored one; on an AuthException it is
                    // only logged, and whatever was stored before stays.
                    String yunuss = AuthManager.getInstance().exchangeUss(hiuss);
                    LoginPrefs.setYunuss(yunuss);
                    LogUtil.w("LoginDelegateYunDuo", "Fetch yunuss success");
                } catch (AuthException e) {
                    LogUtil.w("LoginDelegateYunDuo", "Failed to fetch yunuss", e);
                }
            }
        }
    }
}
