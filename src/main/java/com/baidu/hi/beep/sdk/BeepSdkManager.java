/*
 * Bridges the app and a Beep plugin reached through HiPluginImpl.beepPlugin. Each request method
 * sends a named command, with an optional single-quoted object or plain string as its argument.
 * dispatchCallback then routes the plugin's integer result code to a BeepListener. Every request
 * method first calls init, which sends the "init" command together with an InvokeListener. The
 * plugin calls that listener with space-separated commands to read account, device and network
 * data, open or close dialogs, start EID verification, or write logs. The class keeps no per-call
 * state, and its private constructor leaves getInstance as the only way to get the one shared
 * instance.
 */
package com.baidu.hi.beep.sdk;


import com.baidu.hi.utils.VersionUtil;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.beep.BeepDialogActivity;
import com.baidu.hi.beep.BeepListener;
import com.baidu.hi.beep.event.BeepCloseDialogEvent;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.plugin.HiPluginImpl;
import com.baidu.hi.utils.ClientInfoUtil;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.searchbox.plugin.api.InvokeCallback;
import com.baidu.searchbox.plugin.api.InvokeListener;

public class BeepSdkManager {

	private final static String TAG = "BeepSdkManager";

	/**
	 * Marked volatile so that a thread seeing a non-null value also sees a fully constructed
	 * object under double-checked locking.
	 */
	private static volatile BeepSdkManager instance = null;


	private BeepSdkManager() {
	}

	/**
	 * The unsynchronized check skips the lock once the instance exists. The second check inside
	 * the lock stops two threads that both saw null from each creating one.
	 */
	public static BeepSdkManager getInstance() {
		if (instance == null) {
			synchronized (BeepSdkManager.class) {
				if (instance == null) {
					instance = new BeepSdkManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so a'b becomes a\'b and a\b becomes a\\b;
	 * in the other order the backslash added before a quote would be doubled too. Null stays null,
	 * and StringBuilder then appends it as the text null.
	 */
	private static String escapeQuoted(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * 校验Beep服务
	 * @param context      Context
	 * @param authId       认证ID
	 * @param thirdName    第三方名称
	 * @param requestTime  请求时间
	 * @param beepListener 校验结果回调
	 */
	public void verifyBeepServer(final Context context, String authId,
								 String thirdName, long requestTime,
								 final BeepListener beepListener) {
		LogUtil.i(TAG, "---verifyBeepServer--" + authId + "|" + thirdName + "|" + requestTime);
		init(context);
		StringBuilder sb = new StringBuilder();
		// Builds a single-quoted object such as
		// {'authId':'a1','thirdName':'t','requestTime':1500}. Quotes and backslashes in the values are escaped.
		sb.append('{').append("'").append("authId").append("':").append("'").append(escapeQuoted(authId)).append("'").append(",");
		sb.append("'").append("thirdName").append("':").append("'").append(escapeQuoted(thirdName)).append("'").append(",");
		sb.append("'").append("requestTime").append("':").append(requestTime).append('}');
		// The plugin's result code goes to dispatchCallback; the final null means this request
		// supplies no InvokeListener of its own.
		HiPluginImpl.getInstance().beepPlugin(context, "verifyBeepServer", sb.toString(),
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(beepListener, errorCode, result);
					}
				}, null);
	}

	/**
	 * Maps a result code to one listener method, passing the raw result string: 200 to
	 * onGestureRecognized, 400 to onGestureFound, 404 to onGestureNotFound. A null listener, or
	 * any other code such as 500, produces no callback at all.
	 */
	void dispatchCallback(BeepListener beepListener, int errorCode, String result) {
		if (beepListener != null) {
			LogUtil.i(TAG, "--callBack--" + errorCode + "|" + result);
			switch (errorCode) {
				case 200:
					beepListener.onGestureRecognized(result);
					break;
				case 400:
					beepListener.onGestureFound(result);
					break;
				case 404:
					beepListener.onGestureNotFound(result);
					break;
			}
		}
	}

	/**
	 * 请求Beep的配置信息
	 * @param context  Context
	 * @param listener 回调
	 */
	public void verifyBeepUrl(final Context context, final BeepListener listener) {
		LogUtil.i(TAG, "--verifyBeepUrl--");
		init(context);
		// Sends no argument; the listener hears back only when the code is one of the three
		// dispatchCallback handles.
		HiPluginImpl.getInstance().beepPlugin(context, "verifyBeepUrl", null,
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);
	}

	/**
	 * 注销Beep服务
	 * @param context  Context
	 * @param listener 回调
	 */
	public void unRegBeepServer(final Context context, final BeepListener listener) {
		LogUtil.i(TAG, "--unRegBeepServer--");
		init(context);
		HiPluginImpl.getInstance().beepPlugin(context, "unRegBeepServer", null,
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);
	}

	/**
	 * 修改手势密码
	 *
	 * @param context  Context
	 * @param listener 回调
	 */
	public void modifyBeepGesture(final Context context, final BeepListener listener) {
		LogUtil.i(TAG, "--modifyBeepGesture--");
		init(context);
		HiPluginImpl.getInstance().beepPlugin(context, "modifyBeepGesture", null,
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);
	}

	/**
	 * 初始化插件，并为插件提供所需的客户端数据
	 * @param context Context
	 * @return boolean 始终为 true
	 */
	public boolean init(final Context context) {
		// The argument is "1", and the result callback returns on every code, so the outcome of
		// init is never checked by this class.
		HiPluginImpl.getInstance().beepPlugin(context, "init", "1", new InvokeCallback() {
			@Override
			public void onResult(int errorCode, String result) {
				switch (errorCode) {
					default:
						return;
				}
			}
		}, new InvokeListener() {
			@Override
			public String onExecute(String command) {
				return resolve(command);
			}

			// Splits on single spaces: the first word selects the answer and later words are
			// arguments, so "startEIDVerify 3" gives {"startEIDVerify", "3"}. Every branch yields
			// a string, and unknown commands get an empty one.
			private String resolve(String command) {
				String result;
				String[] types = command.split(" ");
				LogUtil.e(TAG, command);
				switch (types[0]) {
					case "userName":
						// Returns an empty string when there is no current user or account.
						// Otherwise it returns only the text before the first @, so x@y gives x.
						if (AccountManager.getInstance().getCurrentUser() == null || AccountManager.getInstance().getCurrentUser().getAccount() == null) {
							result = "";
						} else {
							result = AccountManager.getInstance().getCurrentUser().getAccount().split("@", 0)[0];
						}
						break;
					case "deviceId":
						// The device id is handed out only while a current user exists.
						if (AccountManager.getInstance().getCurrentUser() == null) {
							result = "";
						} else {
							result = PreferenceUtil.getDeviceId();
						}
						break;
					case "clientId":
						result = "hi";
						break;
					case "corpId":
						long corpId = AccountManager.getInstance().getCorpId();
						// A zero corp id is logged but still returned, as "0".
						if (corpId == 0) {
							LogUtil.e(TAG, "corpId is error");
						}
						result = "" + corpId;
						break;
					case "secId":
						String zid = "";
						// zid stays empty when the passport session is not logged in or when any
						// step throws; the exception is only logged.
						try {
							if (SapiAccountManager.getInstance().isLogin()) {
								SapiAccountManager
										manager = SapiAccountManager.getInstance();
								String uid = manager.getSession("uid");
								zid = manager.getSafeFacade().getZidAndCheckSafe(context, uid, 0);
								LogUtil.d(TAG, "---zid---" + zid);
							}
						} catch (Exception ex) {
							LogUtil.e(TAG, "--zid--" + ex.getMessage());
						}
						result = zid;
						break;
					case "hiVersion":
						result = VersionUtil.getVersionName(context);
						break;
					case "systemVersion":
						result = android.os.Build.VERSION.RELEASE;
						break;
					case "manufacturer":
						result = android.os.Build.MANUFACTURER;
						break;
					case "clientType":
						result = android.os.Build.MODEL;
						break;
					case "networkType":
						result = NetworkUtil.getNetworkTypeName(context);
						break;
					case "appStatus":
						result = HiApplication.getAppStatus().name();
						break;
					case "mac":
						result = ClientInfoUtil.MacInfo.getMac(context);
						break;
					case "imei":
						result = ClientInfoUtil.ImeiInfo.getIMEI(context);
						break;
					case "cuid":
						result = ClientInfoUtil.Device.getId(context);
						break;
					case "startEIDVerify":
						LogUtil.i(TAG, "--init--" + types.length);
						// Runs only with exactly one argument. A non-numeric argument makes
						// parseInt throw, which is caught and logged, and the plugin still
						// receives an empty string.
						if (types.length == 2) {
							try {
								BeepSdkService.getInstance().startEidVerify(context, Integer.parseInt(types[1]));
							} catch (Exception e) {
								LogUtil.d(TAG, e.getMessage());
								e.printStackTrace();
							}
						}
						result = "";
						break;
					case "openAppDialog":
						Activity activity = BaseActivity.getTopActivity();
						// Without a top activity or at least one argument, no dialog opens and "0"
						// is still returned.
						if (activity != null && types.length >= 2) {
							Intent intent = new Intent(context, BeepDialogActivity.class);
							// Deleting the command word leaves the JSON text after it to parse.
							// Spaces inside that JSON are harmless, because only types[0] and the
							// array length are used from the split.
							JSONObject jsonObject = JSON.parseObject(command.replace(types[0], ""));
							String title = jsonObject.getString("title");
							String desc = jsonObject.getString("desc");
							String leftBtnTxt = jsonObject.getString("leftBtnTxt");
							String rightBtnTxt = jsonObject.getString("rightBtnTxt");
							String url = jsonObject.getString("url");
							// All five fields must be non-empty, or "-1" is returned and nothing
							// opens. The button texts go into the extras named leftBtn and
							// rightBtn.
							if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) ||
									TextUtils.isEmpty(leftBtnTxt) || TextUtils.isEmpty(rightBtnTxt) ||
									TextUtils.isEmpty(url)) {
								result = "-1";
							} else {
								intent.putExtra("title", title);
								intent.putExtra("desc", desc);
								intent.putExtra("leftBtn", leftBtnTxt);
								intent.putExtra("rightBtn", rightBtnTxt);
								intent.putExtra("url", url);
								activity.startActivity(intent);
								result = "0";
							}
						} else {
							result = "0";
						}
						break;
					case "closeAppDialog":
						// Needs exactly one non-empty id. The close request is posted on the app
						// event bus as a BeepCloseDialogEvent, and "0" means only that it was
						// posted.
						if (types.length != 2 || TextUtils.isEmpty(types[1])) {
							result = "-1";
						} else {
							BeepCloseDialogEvent event = new BeepCloseDialogEvent(types[1]);
							HiApplication.getEventBus().post(event);
							result = "0";
						}
						break;
					case "log":
						// Drops "log" plus the one separator character after it, so "log hello"
						// logs "hello"; a bare "log" logs nothing.
						if (command.length() > "log".length()) {
							LogUtil.e("BeepSdk", command.substring("log".length() + 1));
						}
						result = "";
						break;
					default:
						result = "";
						break;
				}

				return result;
			}
		});
		return true;
	}

	public void queryGestureExist(final Context context, final BeepListener listener) {
		init(context);
		// Sends "gestureExist" with no argument; a 200, 400 or 404 result reaches the listener.
		HiPluginImpl
				.getInstance()
				.beepPlugin(context, "gestureExist", null, new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);
	}

	/**
	 * EID认证成功之后通知插件
	 */
	public void notifyAfterEidAuth(int code, final Context context, String beepUrl, final BeepListener listener) {
		LogUtil.i(TAG, "--afterEIDAuthSuccess--" + code + "|" + beepUrl);
		init(context);
		StringBuilder sb = new StringBuilder();
		// Builds, for example, {'fromType':2,'beepUrl':'u'}: the code is written as a bare number
		// and the URL is placed between single quotes as given.
		sb.append('{').append("'").append("fromType").append("':").append(code).append(",");
		sb.append("'").append("beepUrl").append("':").append("'").append(beepUrl).append("'").append('}');
		HiPluginImpl.getInstance().beepPlugin(context, "afterEIDAuthSuccess", sb.toString(),
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);
	}

	/**
	 * 清除手势密码数据, 带回调的
	 *
	 * @param context  Context
	 * @param listener 回调
	 */
	public void wipeBeepData(final Context context, final BeepListener listener) {
		init(context);
		// Sends "wipeBeepData" with no argument; only the three known codes reach the listener.
		HiPluginImpl.getInstance().beepPlugin(context, "wipeBeepData", null, new InvokeCallback() {
			@Override
			public void onResult(int errorCode, String result) {
				dispatchCallback(listener, errorCode, result);
			}
		}, null);
	}

	/**
	 * 主动拉取Beep校验请求
	 *
	 * @param context  Context
	 * @param listener 回调
	 */
	public void pullBeepVerifyRequest(final Context context, final BeepListener listener) {
		LogUtil.i(TAG, "--pullBeepVerifyRequest--");
		init(context);
		// Sends "pullBeepVerifyRequest" with no argument and forwards the result like the other
		// requests.
		HiPluginImpl.getInstance().beepPlugin(context, "pullBeepVerifyRequest", null,
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);
	}

	/**
	 * 第三方应用校验请求
	 *
	 * @param context  Context
	 * @param title    标题
	 * @param agentId  agentId
	 * @param url      链接，可为空
	 * @param listener 回调
	 */
	public void verifyThirdApp(final Context context, String title,
							   long agentId, String url, final BeepListener listener) {
		LogUtil.i(TAG, "--verifyThirdApp--");

		init(context);
		// Builds a nested object: title T, agent 7 and url u give
		// {'title':'T','param':{'agent_id':7,'url':'u'}}. A null url leaves out the url field, and
		// a null title is written as 'null'.
		StringBuilder sb = new StringBuilder(128);
		sb.append('{');
		sb.append("'").append("title").append("':").append("'").append(escapeQuoted(title)).append("',");
		sb.append("'").append("param").append("':").append('{');
		sb.append("'").append("agent_id").append("':").append(agentId);
		if (url != null) {
			sb.append(",'url':").append("'").append(escapeQuoted(url)).append("'");
		}
		sb.append('}').append('}');
		HiPluginImpl.getInstance().beepPlugin(context, "verifyThirdApp", sb.toString(),
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(listener, errorCode, result);
					}
				}, null);

	}

	/**
	 * 扫码校验Beep服务
	 * @param authId       认证ID
	 * @param thirdName    第三方名称
	 * @param requestTime  请求时间
	 * @param beepListener 校验结果回调
	 */
	public void verifyBeepServerWithQrCode(final Context context, String authId,
										   String thirdName, long requestTime,
										   final BeepListener beepListener) {
		LogUtil.i(TAG, "---verifyBeepServerWithQrCode--" + authId + "|" + thirdName + "|" + requestTime);
		init(context);
		StringBuilder sb = new StringBuilder();
		// Same layout as in verifyBeepServer, for example
		// {'authId':'a1','thirdName':'t','requestTime':1500}, but here the values are inserted as
		// given, without escapeQuoted.
		sb.append('{').append("'").append("authId").append("':").append("'").append(authId).append("'").append(",");
		sb.append("'").append("thirdName").append("':").append("'").append(thirdName).append("'").append(",");
		sb.append("'").append("requestTime").append("':").append(requestTime).append('}');
		HiPluginImpl.getInstance().beepPlugin(context, "verifyBeepServerWithQrCode", sb.toString(),
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						dispatchCallback(beepListener, errorCode, result);
					}
				}, null);
	}

	/**
	 * 通知插件弹框已关闭
	 * @param dialogId 弹框id
	 */
	public void onAppDialogClosed(final Context context, @NonNull String dialogId) {
		LogUtil.i(TAG, "---onAppDialogClosed--" + dialogId);
		init(context);
		// The dialog id is sent as the raw argument, not wrapped in an object. The result is only
		// logged, and no listener is told.
		HiPluginImpl.getInstance().beepPlugin(context, "onAppDialogClosed", dialogId,
				new InvokeCallback() {
					@Override
					public void onResult(int errorCode, String result) {
						LogUtil.i(TAG, "onAppDialogClosed " + errorCode);
					}
				}, null);
	}
}
