/*
 * Wraps each authentication call to the server. A method builds a request object from the app
 * config, adding the encryptor or session tokens where needed. It runs the request through the
 * shared NetworkService and turns an unsuccessful response into an AuthException, or a successful
 * one into a result model. Login is the only call that retries: it stamps requests with the local
 * clock shifted by a static server offset and corrects that offset once when the server reports a
 * clock mismatch. Login and logout pass their AuthExceptions through handleException, which can
 * end the session through AuthManager before rethrowing; password checks and resets read the
 * current session from AuthManager, so they need a prior login.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthManager;
import com.baidu.eap.lib.NeedCaptchaException;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.util.AuthLogger;
import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.models.LoginResultExtras;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.models.VerifyCodeInfo;
import com.baidu.eap.lib.network.ApiRequest;
import com.baidu.eap.lib.network.ApiResponse;
import com.baidu.eap.lib.network.NetworkService;
import com.baidu.eap.lib.requests.CountryInfoRequest;
import com.baidu.eap.lib.requests.LoginRequest;
import com.baidu.eap.lib.requests.LogoutRequest;
import com.baidu.eap.lib.requests.yunduo.CheckCaptchaRequest;
import com.baidu.eap.lib.requests.yunduo.CheckOldPasswordRequest;
import com.baidu.eap.lib.requests.yunduo.CheckVerifyCodeRequest;
import com.baidu.eap.lib.requests.yunduo.FetchCaptchaRequest;
import com.baidu.eap.lib.requests.yunduo.FetchVerifyCodeRequest;
import com.baidu.eap.lib.requests.yunduo.FetchYunussRequest;
import com.baidu.eap.lib.requests.yunduo.ForgetPasswordRequest;
import com.baidu.eap.lib.requests.yunduo.ResetPwdBySmsRequest;
import com.baidu.eap.lib.requests.yunduo.ResetPwdRequest;
import com.baidu.eap.lib.requests.yunduo.YunduoLoginRequest;

import java.util.List;

public class AuthApi {
    private static final String TAG = AuthApi.class.getSimpleName();

    /**
     * Milliseconds to add to the local clock to approximate server time. It is static, so one
     * correction is shared by every instance and kept for later logins in the process. For
     * example, if the server reports 1,000 ms more than the local clock, later requests carry
     * currentTimeMillis() + 1000.
     */
    private static long serverTimeDiff = 0;
    private final AppInfo config;
    private NetworkService executor;
    private Encryptor encryptor;

    public AuthApi(AppInfo config, NetworkService executor, Encryptor encryptor) {
        this.config = config;
        this.executor = executor;
        this.encryptor = encryptor;
    }

    private NetworkService getExecutor() {
        return executor;
    }

    /**
     * Sends the logout request only when a session is given; a null session does nothing. An
     * unsuccessful response is only logged, not thrown, so only an AuthException raised by execute
     * reaches handleException.
     */
    public void logout(Session session) throws AuthException {
        try {
            if (session != null) {
                LogoutRequest request = new LogoutRequest(config, session.getAccToken(), session.getEapToken());
                ApiResponse response = getExecutor().execute(request);
                AuthLogger.debug("Logout " + (response.isSuccess() ? "success" : "failed"));
            }
        } catch (AuthException e) {
            handleException(e);
        }
    }

    protected Context getContext() {
        return config.getContext();
    }

    /**
     * Always rethrows a non-null exception. When the exception says the user should be logged out,
     * AuthManager logs out with its message first, so callers see the error after the session has
     * ended. A null argument returns without throwing.
     */
    private void handleException(AuthException e) throws AuthException {
        if (e == null) {
            return;
        }
        if (e.shouldLogout()) {
            AuthManager.getInstance().logoutWithMessage(e.getLocalizedMessage());
            throw e;
        } else {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 登陆流程，如果有错误发生，则会以AuthException的形式抛出
     * @return 成功返回一个session，失败抛出AuthException；重试后时间仍不同步则返回null
     */
    public Session login(Ticket ticket) throws AuthException {
        // Counts clock corrections; the loop runs again while the count is at most 1, so at most
        // two attempts are made.
        int count = 0;
        do {
            //在这里算服务器的时间
            long timeStamp = System.currentTimeMillis();
            ApiRequest request;
            // Types 261 and 262 build a YunduoLoginRequest and read that request's own response
            // type below; every other type uses LoginRequest. Both get the offset-adjusted
            // timestamp.
            switch (ticket.loginType) {
                // 云朵登录
                case 261:
                case 262:
                    request = new YunduoLoginRequest(config, ticket, encryptor, timeStamp + serverTimeDiff);
                    break;
                default:
                    request = new LoginRequest(config, ticket, encryptor, timeStamp + serverTimeDiff);
            }
            try {
                if (ticket.loginType == 261
                        || ticket.loginType == 262) {
                    // Here and in the other calls, the cast assumes execute returns the Response
                    // subtype of the request it was given; a mismatched type fails with
                    // ClassCastException rather than AuthException.
                    YunduoLoginRequest.Response response = (YunduoLoginRequest.Response) getExecutor().execute(request);
                    if (!response.isSuccess())
                        throw new AuthException(getContext(), response);
                    Session session = new Session();
                    session.setLoginToken(response.loginToken);
                    session.setEapToken(response.eapToken);
                    session.setAccount(response.account);
                    // Long.parseLong throws NumberFormatException for a missing or non-numeric
                    // uid, and that exception is not caught by the AuthException handler below.
                    session.setUid(Long.parseLong(response.uid));
                    // The status and set-password token go back to the caller through the ticket's
                    // extras, since the Session holds only tokens, account and uid.
                    LoginResultExtras loginResultExtras = ticket.loginResultExtras;
                    if (loginResultExtras != null) {
                        loginResultExtras.setStatus(response.status);
                        loginResultExtras.setSetPwdToken(response.token);
                    }
                    return session;
                }

                LoginRequest.Response response = (LoginRequest.Response) getExecutor().execute(request);
                if (response.isSuccess()){
                    Session session = new Session();
                    session.setLoginToken(response.loginToken);
                    session.setEapToken(response.eapToken);
                    session.setAccount(response.account);
                    session.setUid(response.uid);
                    if (ticket.loginResultExtras != null) {
                        ticket.loginResultExtras.setsMsg(response.sMsg);
                    }
                    return session;
                }

                // 445: 本地时间与服务器时间不同步
                if (response.getCode() == 445) {
                    // Trace: with an offset of 0, a first 445 response sets the offset from the
                    // server time and the count to 1, and the loop retries with the corrected
                    // stamp. A second 445 sets the count to 2, which ends the loop, so the method
                    // returns null instead of throwing. A negative server time is treated as
                    // unusable and thrown.
                    long serverTime = response.getServerTime();
                    if (serverTime >= 0) {
                        // The new offset replaces the previous value rather than adding to it,
                        // since it is measured against the raw local clock.
                        serverTimeDiff = serverTime - System.currentTimeMillis();
                            /*
                             * 这边是根据serverTime重新设置serverTimeDiff
                             * 然后再调用登录接口
                             * 传入新的参数，这样就行了
                             */
                        Log.w(TAG, "Time is not sync with ServerTime, retry using new serverTimeDiff");
                        count++;
                    } else {
                            /*
                             * serverTime < 0，直接抛出异常
                             */
                        Log.w(TAG, "Fail to retry login using serverTimeDiff: Illegal serverTimeDiff! Stop and throw");
                        throw new AuthException(getContext(), response);
                    }
                } else if (response.needCaptchaNextTime()) {
                        /*
                         * 这是需要验证码的异常，需要另外处理
                         */
                    throw new NeedCaptchaException(getContext(), response, response.captchaKey);
                } else {
                    // Failures other than 445 end the attempt. Those flagged needCaptchaNextTime
                    // throw NeedCaptchaException carrying the response's captchaKey; the rest
                    // throw a plain AuthException.
                    throw new AuthException(getContext(), response);
                }
            } catch (AuthException e) {
                // Every exception reaching here is rethrown by handleException, so the loop
                // repeats only through the 445 branch, which increments the count without
                // throwing.
                handleException(e);
            }
        } while (count <= 1);
        // Reached only after two clock-mismatch responses in a row.
        return null;
    }

    @Nullable
    public List<CountryInfo> getCountryList() throws AuthException {
        // The remaining calls share one pattern: build the request, execute it, throw an
        // AuthException built from the response on failure, otherwise map the response fields.
        // They do not go through handleException, so an exception flagged for logout does not end
        // the session here.
        CountryInfoRequest request = new CountryInfoRequest(config);
        CountryInfoRequest.Response response = (CountryInfoRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        return response.countryInfoList;
    }

    public CaptchaInfo fetchCaptchaInfo() throws AuthException {
        FetchCaptchaRequest request = new FetchCaptchaRequest(config);
        FetchCaptchaRequest.Response response = (FetchCaptchaRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        // The vcodeKey pairs with this captcha image and is the value to pass as vcodeKey to
        // checkCaptcha.
        return new CaptchaInfo(response.imageUrl, response.vcodeKey);
    }

    public boolean checkCaptcha(String vcodeKey, String vcode, String username) throws AuthException {
        CheckCaptchaRequest request = new CheckCaptchaRequest(config, vcodeKey, vcode, username);
        CheckCaptchaRequest.Response response = (CheckCaptchaRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        // Only ever returns true; a rejected captcha surfaces as an AuthException.
        return true;
    }

    /**
     * 获取验证码，可能会有用到图形验证码的情况
     * @param username 用户名
     * @param action 验证码将要做的动作的名字，譬如login，resetpassword等
     * @param captchaPassed 图形验证码是否通过验证，通过了填true
     * @param captchaToken 图形验证码通过验证后获得的token字段，用于换取验证码
     * @return 获取成功，返回获取到的VerifyCodeInfo信息，包含验证码操作的token
     * @throws AuthException 获取失败抛出的异常
     */
    @Nullable
    public VerifyCodeInfo fetchVerifyCode(String username, String action, boolean captchaPassed, String captchaToken) throws AuthException {
        FetchVerifyCodeRequest request = new FetchVerifyCodeRequest(config, username, action, captchaPassed, captchaToken);
        FetchVerifyCodeRequest.Response response = (FetchVerifyCodeRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        // The response token is stored as tokenAfterFetch together with the requested action.
        return new VerifyCodeInfo(response.token, action);
    }

    @NonNull
    public VerifyCodeInfo checkVerifyCode(String username, String action, String verifyCode, String codeToken, String fetchToken) throws AuthException {
        CheckVerifyCodeRequest request = new CheckVerifyCodeRequest(config, username, action, verifyCode, codeToken, fetchToken);
        CheckVerifyCodeRequest.Response response = (CheckVerifyCodeRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        // The result carries no fetch token; only tokenAfterCheck is set, from the check response.
        return new VerifyCodeInfo(null, action).setTokenAfterCheck(response.token);
    }

    @Nullable
    public String checkOldPassword(String oldPassword) throws AuthException {
        // Returns null without sending a request when AuthManager holds no session, so null means
        // not logged in, while a failed check throws.
        Session session = AuthManager.getInstance().getSession();
        if (session == null) {
            return null;
        }
        CheckOldPasswordRequest request = new CheckOldPasswordRequest(config, encryptor, session.getEapToken(), session.getAccToken(), oldPassword);
        CheckOldPasswordRequest.Response response = (CheckOldPasswordRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        return response.token;
    }

    public boolean resetPassword(String newPassword, String secretMsg, String resetToken, String oldPassword) throws AuthException {
        Session session = AuthManager.getInstance().getSession();
        if (session == null) {
            // False only when there is no session; otherwise the result is true or an
            // AuthException.
            return false;
        }
        ResetPwdRequest request = new ResetPwdRequest(config, encryptor, session.getEapToken(), session.getAccToken(), secretMsg, newPassword, resetToken, oldPassword);
        ResetPwdRequest.Response response = (ResetPwdRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        return true;
    }

    public boolean resetPasswordBySms(String newPassword, String secretMsg, String mobile, String smsToken) throws AuthException {
        // Needs no logged-in session; it sends the mobile number and smsToken instead of session
        // tokens.
        ResetPwdBySmsRequest request = new ResetPwdBySmsRequest(config, encryptor, newPassword, secretMsg, mobile, smsToken);
        ResetPwdBySmsRequest.Response response = (ResetPwdBySmsRequest.Response) getExecutor().execute(request);
        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        return true;
    }

    @NonNull
    public VerifyCodeInfo forgetPassword(String username, String countryCode) throws AuthException {
        ForgetPasswordRequest request = new ForgetPasswordRequest(config, username, countryCode);
        ForgetPasswordRequest.Response response = (ForgetPasswordRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        // The action is fixed to "resetpassword", the same kind of action name that
        // fetchVerifyCode takes.
        return new VerifyCodeInfo(response.token, "resetpassword");
    }

    public String fetchYunUss(String vcode) throws AuthException {
        FetchYunussRequest request = new FetchYunussRequest(config, vcode);
        FetchYunussRequest.Response response = (FetchYunussRequest.Response) getExecutor().execute(request);

        if (!response.isSuccess())
            throw new AuthException(getContext(), response);
        return response.yunUss;
    }
}
