/*
 * Mutable login state that screens reach through the callback's getLoginData; the verify-code and
 * captcha objects are created up front, so they are never null initially.
 */
package com.baidu.hi.yunduo.logindata;

import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.LoginResultExtras;
import com.baidu.eap.lib.models.VerifyCodeInfo;

/**
 * <p>
 *     登录流程中填写的地区、手机号以及验证码等信息。
 * </p>
 */

public class LoginData {
  public String countryCode;
  public String phone;
  public VerifyCodeInfo verifyCodeInfo = new VerifyCodeInfo();
  public CaptchaInfo captchaInfo = new CaptchaInfo();
  public String token;
  public LoginResultExtras loginResultExtras;

}
