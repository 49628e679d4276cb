package com.baidu.hi.yunduo.login;

import com.baidu.hi.activities.LoginDelegateYunDuo;
import com.baidu.hi.yunduo.logindata.LoginData;

/**
 * 登录流程界面的回调
 */
public interface LoginFlowCallback {
  /**
   * 登录或注册跳转到主界面
   */
  void gotoMainActivity();

  /**
   * 显示二次密码验证页面
   */
  void showSecondaryVerify();

  /**
   * 请求发送验证码
   *
   * @param phoneNumber 手机号
   * @param oppositeTransId 验证码对应的操作
   * @param voiceVerifyCode 是否为语音验证码
   * @param countryCode 国家区号
   */
  void requestVerifyCode(String phoneNumber, String oppositeTransId, boolean voiceVerifyCode, String countryCode);

  /**
   * 提交注册，注册成功之后跳转到主界面
   *
   * @param countryCode 国家代码
   * @param phoneNumber 手机号码
   * @param oppositeTransId oppositeTransId
   * @param password 密码
   * @param smsCode 短信验证码
   */
  void submitRegistration(String countryCode, String phoneNumber,
                          String oppositeTransId,
                          String password, String smsCode);

  /**
   * 请求验证短信验证码
   *
   * @param smsCode  短信返回的校验码
   * @param password 登录所需密码 如果没有这个password直接为null就可以。
   */
  void verifySmsCode(String smsCode, String password);

  /**
   * 请求重置密码
   *
   * @param smsCode  短信返回的校验码
   */
  void resetPasswordWithCode(String smsCode);

  /**
   * 显示对话框
   *
   * @param msg 消息文本
   */
  void showMessage(String msg);

  /**
   * 请求获取图片验证码
   */
  void requestCaptcha();

  /**
   * 用户名和密码登录
   *
   * @param username 登录名，一般是手机号或者邮箱
   * @param password 密码
   */
  void loginWithPassword(String username, String password);

  /**
   * A no-argument signal that registration has finished. submitRegistration is the call that
   * carries the form fields.
   */
  void onRegisterComplete();

  /**
   * 请求发送短信验证码
   *
   * @param phoneNumber 手机号
   * @param countryCode 地区号
   */
  void requestSmsCode(String phoneNumber, String countryCode);

  /**
   * 打开下一步操作
   */
  void openStep(int nextOperation, int operationFlag);

  /**
   * 跳转到上一步或者下一步
   *
   * @param nextOperation 操作步骤
   */
  void navigateToStep(int nextOperation, int operationFlag);

  /**
   * 显示加载进度条
   */
  void startLoading();

  /**
   * 切换到短信验证码登录页
   */
  void hideLoading();

  /**
   * 退出登录界面
   */
  void exitFlow();

  /**
   * Carries no error code or text. The pages shown here get those from UIEvent messages, with the
   * code in arg1 and the text in obj.
   */
  void onLoginFailed();

  /**
   * 跳转到指定页面
   *
   * @param fragment 绑定的Fragment
   * @return 是否跳转成功
   */
  boolean popToFragment(String fragment);

  /**
   * 显示fragment
   *
   * @param fragment 要显示的Fragment
   */
  void showFragment(String fragment);

  /**
   * 结束当前动画
   */
  void translateFinish();

  /**
   * 获取用户输入信息
   */
  LoginData getLoginData();

  /**
   * 获取用户输入信息
   */
  LoginDelegateYunDuo.LoginInfo getAccountInfo();

  /**
   * 验证码信息
   *
   * @param code     验证码code
   */
  void verifyCaptcha(String code, String password);

  /**
   * 取消登录
   */
  void cancelLogin();

  /**
   * 绑定手机
   */
  void onBindPhone();
}
