/*
 * Carries login input (credentials, SMS and captcha fields, country code, login type) into
 * AuthApi.login. Results come back through loginResultExtras, which login fills with a status and
 * set-password token or with sMsg, depending on the login type.
 */
package com.baidu.eap.lib.models;

import android.text.TextUtils;

public class Ticket {
    public String username;
    public String password;
    public String smsCode;
    public boolean rememberMe = false;
    /**
     * 登录结果的某些字段可以通过此字段回传
     */
    public LoginResultExtras loginResultExtras;
    public Session newSession;
    public boolean firstTime; //首次登录为true
    public String countryCode = "";

    /**
     * 对应图形验证码密钥
     */
    public String vcodeKey;

    /**
     * 对应图形验证码
     */
    public String verifyCode;

    /**
     * 手机otp
     */
    public String smsToken;

    /**
     * 登录方式
     */
    public int loginType;

    /*登录成功与否*/
    public boolean success;

     public String secretMsg;

    public Ticket () {}

    public Ticket(String username, String password) {
        // Delegates with no extras, so firstTime is also true here.
        this(username, password, null);
    }

    public Ticket(String username, String password, LoginResultExtras loginResultExtras) {
        this.firstTime = true;
        this.username = username;
        this.password = password;
        this.loginResultExtras = loginResultExtras;
    }

    /**
     * 仅携带用户名的票据
     */
    public Ticket(String username) {
        // The empty constructor also leaves firstTime false; only the password constructors set it
        // true.
        this.firstTime = false;
        this.username = username;
    }

    /**
     * 是否需要绑定设备
     */
    public boolean requireBindDevice() {
        return false;
    }

     /**
     * 是否携带验证码进行登录
     */
    public boolean hasVerifyCode() {
        // Both the captcha key and the answer must be set; either one alone counts as no captcha.
        return this.verifyCode != null && this.vcodeKey != null;
    }

    /**
     * 是否需要显示保存密码开关
     */
    public boolean isSavePassword() {
        // True only when a LoginRequest login has written a non-empty sMsg into the extras.
        return this.loginResultExtras != null && !TextUtils.isEmpty(this.loginResultExtras.getsMsg());
    }
}
