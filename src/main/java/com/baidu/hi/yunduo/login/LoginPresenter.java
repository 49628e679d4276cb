package com.baidu.hi.yunduo.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthManager;
import com.baidu.eap.lib.internal.AuthApi;
import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.LoginResultExtras;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.hi.activities.LoginDelegateYunDuo;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.yunduo.logindata.LoginData;
import com.baidu.hi.yunduo.utils.ViewUtils;

/**
 * Runs the login flow's calls to the auth server off the main thread and reports each outcome to
 * the login pages as a UIEvent (code in arg1, text in obj for failures).
 */
public class LoginPresenter {
    private static final String TAG = "LoginPresenter";

    private final LoginFlowCallback callback;
    private final LoginData model = new LoginData();
    private final LoginDelegateYunDuo.LoginInfo accountInfo = new LoginDelegateYunDuo.LoginInfo();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** One step of the flow: talks to the server, throws AuthException on a refusal. */
    private interface Step {
        void run(AuthApi api) throws AuthException;
    }

    public LoginPresenter(LoginFlowCallback callback) {
        this.callback = callback;
    }

    public LoginData getModel() {
        return model;
    }

    public LoginDelegateYunDuo.LoginInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Sends an SMS code for action ("login", "resetpassword") to the phone: 20000, or 20001.
     */
    public void sendVerifyCode(final String phone, final String action, final boolean risk, final String countryCode) {
        model.phone = phone;
        model.countryCode = countryCode;
        run(20001, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                model.verifyCodeInfo = AuthManager.getInstance().fetchVerifyCode(phone, action, risk, countryCode);
                UIEvent.getInstance().sendEvent(20000);
            }
        }, true);
    }

    /**
     * Logs in with the SMS code sent before: 20014 (the IM login follows), or 20001.
     */
    public void verifySmsCode(final String smsCode, String password) {
        run(20001, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                Ticket ticket = newTicket(model.phone, smsCode, model.countryCode, 261);
                ticket.smsToken = model.verifyCodeInfo.getTokenAfterFetch();
                login(ticket, 20014);
            }
        }, false);
    }

    /**
     * Logs in with phone and password, plus the image captcha or SMS code when the server asked
     * for one: 20016 (the IM login follows), or 20017.
     */
    public void register(final String phone, final String password, final String countryCode,
                         final String captcha, final String smsCode) {
        model.phone = phone;
        model.countryCode = countryCode;
        run(20017, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                Ticket ticket = newTicket(phone, password, countryCode, 262);
                if (!captcha.isEmpty()) {
                    ticket.vcodeKey = model.captchaInfo.getVcodeKey();
                    ticket.verifyCode = captcha;
                }
                ticket.smsCode = smsCode;
                if (model.verifyCodeInfo != null) {
                    ticket.smsToken = model.verifyCodeInfo.getTokenAfterFetch();
                }
                login(ticket, 20016);
            }
        }, false);
    }

    /**
     * Fetches a new image captcha: 20004 with the Bitmap, or 20005.
     */
    public void loadCaptcha() {
        run(20005, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                CaptchaInfo info = api.fetchCaptchaInfo();
                Bitmap bitmap = ViewUtils.downloadBitmap(info.getImageUrl());
                if (bitmap == null) {
                    throw new AuthException(callbackContext(), -1);
                }
                model.captchaInfo = info;
                UIEvent.getInstance().sendObjectEvent(20004, bitmap);
            }
        }, true);
    }

    /**
     * Checks the typed captcha: 20006, or 20007.
     */
    public void checkCaptcha(final String captcha, final String action) {
        run(20007, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                api.checkCaptcha(model.captchaInfo.getVcodeKey(), captcha, action);
                UIEvent.getInstance().sendEvent(20006);
            }
        }, true);
    }

    /**
     * Forgotten password: sends a reset code to the phone: 20008, or 20009.
     */
    public void fetchToken(final String phone, final String countryCode) {
        model.phone = phone;
        model.countryCode = countryCode;
        run(20009, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                model.verifyCodeInfo = api.forgetPassword(phone, countryCode);
                UIEvent.getInstance().sendEvent(20008);
            }
        }, true);
    }

    /**
     * Checks the reset code the user typed: 20002, or 20003.
     */
    public void verifyCode(final String smsCode) {
        run(20003, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                String action = model.verifyCodeInfo.getAction();
                model.verifyCodeInfo = api.checkVerifyCode(model.phone, action,
                        model.verifyCodeInfo.getTokenAfterFetch(), smsCode, model.countryCode);
                UIEvent.getInstance().sendEvent(20002);
            }
        }, true);
    }

    /**
     * Forgotten password, code checked: sets the new password: 20010, or 20011.
     */
    public void checkToken(final String newPassword) {
        run(20011, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                api.resetPasswordBySms(model.phone, model.countryCode, newPassword,
                        model.verifyCodeInfo.getTokenAfterCheck());
                UIEvent.getInstance().sendEvent(20010);
            }
        }, true);
    }

    /**
     * Logged in: sets the new password with the token in the model (the first-password token of
     * an SMS login, or the token of a checked code): 20010, or 20011.
     */
    public void checkVerifyCode(final String newPassword) {
        run(20011, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                // AuthApi.resetPassword hands its first argument on as the token, its second as
                // the new password.
                api.resetPassword(model.token, newPassword, model.verifyCodeInfo.getAction(), model.phone);
                UIEvent.getInstance().sendEvent(20010);
            }
        }, true);
    }

    /**
     * Logged in: changes the password after checking the old one: 20010, or 20011.
     */
    public void loginWithToken(final String oldPassword, final String newPassword) {
        run(20011, new Step() {
            @Override
            public void run(AuthApi api) throws AuthException {
                String token = api.checkOldPassword(oldPassword);
                api.resetPassword(token, newPassword, null, null);
                UIEvent.getInstance().sendEvent(20010);
            }
        }, true);
    }

    private Ticket newTicket(String phone, String password, String countryCode, int loginType) {
        model.loginResultExtras = new LoginResultExtras();
        Ticket ticket = new Ticket(phone, password, model.loginResultExtras);
        ticket.countryCode = countryCode;
        ticket.loginType = loginType;
        return ticket;
    }

    private void login(Ticket ticket, int successEvent) throws AuthException {
        Session session = AuthManager.getInstance().login(ticket);
        if (session == null) {
            // The server's clock could not be matched even after the retry.
            throw new AuthException(callbackContext(), -2);
        }
        UIEvent.getInstance().sendEvent(successEvent);
    }

    private Context callbackContext() {
        return AuthManager.getInstance().getAppInfo().getContext();
    }

    /**
     * Runs the step in the background with the loading dialog shown. A refusal is sent as
     * failEvent. The dialog is closed afterwards when endLoading is set, and after a refusal in
     * any case; a login leaves it open for the IM login that follows.
     */
    private void run(final int failEvent, final Step step, final boolean endLoading) {
        callback.startLoading();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                boolean failed = false;
                try {
                    step.run(AuthManager.getInstance().getApi());
                } catch (AuthException e) {
                    failed = true;
                    LogUtil.w(TAG, "auth step failed: " + e.getCode() + " " + e.getMessage());
                    UIEvent.getInstance().sendTextEventWithArg(failEvent, e.getMessage(), e.getCode());
                }
                if (endLoading || failed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.cancelLogin();
                        }
                    });
                }
            }
        });
    }
}
