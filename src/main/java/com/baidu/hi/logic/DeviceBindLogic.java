/*
 * Queries a server endpoint for this device's bind status and turns the JSON reply into Handler
 * messages and a cached status value. queryBindStatus and startBindQuery both set cookies for the
 * current user and then post an empty asynchronous request to the same URL. A reply with code 1
 * sends message what=3 carrying a map of bind details, code 0 sends what=2, and code -1 sends
 * what=5. mHandler is assigned only in startBindQuery, so messages from either path reach a
 * Handler only after startBindQuery has run. parseResultCode and parseBindInfo each pass the raw
 * text through ClipboardUtil.extractJson before parsing it.
 */
package com.baidu.hi.logic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.exception.HiException;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ClipboardUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceBindLogic {
    /**
     * Static status shared by every caller: 1 before a reply (startBindQuery resets it to 1), 3
     * after server code 1, and 2 after code 0 or -1; getBindStatus returns it.
     */
    static int bindStatus = 1;
    /**
     * 绑定状态查询回调
     */
    public interface BindStatusCallback {
        void onSuccess(int status); // 参数为服务返回码

        void onFail();
    }

    private static final String bindStatusUrl = Constant.DEVICE_BIND_STATUS_URL;

    /**
     * Creates the single instance on first use; because the method is synchronized, concurrent
     * first calls still create only one instance.
     */
    public static synchronized DeviceBindLogic getInstance() {
        if (instance == null) {
            instance = new DeviceBindLogic();
        }
        return instance;
    }

    /**
     * Target for result messages and failure toasts; both request paths check it for null and skip
     * sending when it is unset.
     */
    Handler mHandler;

    private DeviceBindLogic() {

    }

    public void setBindStatus(int bindStatus) {
        this.bindStatus = bindStatus;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    private static DeviceBindLogic instance;

    /**
     * The callback receives the raw server code (1, -1 or 0), not bindStatus. It is not called for
     * code 40004, other codes or parse errors. onFail is used when there is no current user,
     * loginState is not 1, or the HTTP request fails.
     */
    public void queryBindStatus(BindStatusCallback callback) {
        UserInfo2 ui = AccountManager.getInstance().getCurrentUser();
        if (ui == null || ui.loginState != 1) {
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        // Login has been checked above; the user is read again here and handed to the cookie setup
        // before the post.
        try {
            ui = AccountManager.getInstance().getCurrentUser();
            CookieLogic.getInstance().setCookieForSecurityAndPrivacy(HiApplication.context, ui);
            AsyncHttpClientManager.getInstance().postEmptyAsync(bindStatusUrl, null, new HttpCallback() {

                @Override
                public void receive(String response) {
                    try {
                        // Any parse failure jumps to the catch below, so no message is sent, the
                        // status does not change and the callback gets neither onSuccess nor
                        // onFail.
                        int code = parseResultCode(response);
                        Message msg = new Message();
                        Bundle msgData = new Bundle();
                        msg.setData(msgData);
                        switch (code) {
                            case 1:
                            // Code 1 sends what=3 with bind details and sets status 3.
                                msg.what = 3;
                                HashMap<String, String> bindInfo = parseBindInfo(response);
                                msgData.putSerializable("response", bindInfo);
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                                setBindStatus(3);
                                if (callback != null) {
                                    callback.onSuccess(code);
                                }
                                break;
                            // As in handleBindResponse, -1 sends what=5 and 0 what=2; both set status 2.
                            case -1:
                            case 0:
                                msg.what = code == -1 ? 5 : 2;
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                                bindStatus = 2;
                                if (callback != null) {
                                    callback.onSuccess(code);
                                }
                                break;
                            // Code 40004 is consumed silently: no message, no status change and no
                            // callback.
                            case 40004:
                                break;

                            default:
                                LogUtil.e("SecurityAndPrivacyLogic",
                                        "must login before query device bind status");
                                break;
                        }
                    } catch (Exception e) {
                        LogUtil.e("SecurityAndPrivacyLogic", "an error happend when parse response errcode");
                    }
                }

                @Override
                public void fail(int code, String errMsg) {
                    // On HTTP failure the callback's onFail runs first; the toast is then posted
                    // through the Handler so it shows on that Handler's thread, and without a
                    // Handler no toast appears.
                    if (callback != null) {
                        callback.onFail();
                    }
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, "获取绑定状态失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } catch (HiException e) {
            LogUtil.e("SecurityAndPrivacyLogic", e.getErrName());
        } catch (Exception e) {
            LogUtil.e("SecurityAndPrivacyLogic", e.getMessage());
        }
    }

    /**
     * Stores the handler and resets the status to 1 before the request, so getBindStatus returns 1
     * until a reply updates it. Unlike queryBindStatus, this path does not check the login state
     * and reports results only through messages.
     */
    public void startBindQuery(Handler handler) {
        mHandler = handler;
        bindStatus = 1;
        try {
            UserInfo2 ui = AccountManager.getInstance().getCurrentUser();
            CookieLogic.getInstance().setCookieForSecurityAndPrivacy(HiApplication.context, ui);
            AsyncHttpClientManager.getInstance().postEmptyAsync(bindStatusUrl, null, new HttpCallback() {

                @Override
                public void receive(String response) {
                    handleBindResponse(response);
                }

                @Override
                public void fail(int code, String errMsg) {
                    // Only a toast is shown on failure; bindStatus stays at the 1 set above.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HiApplication.context, "获取绑定状态失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        } catch (HiException e) {
            LogUtil.e("SecurityAndPrivacyLogic", e.getErrName());
        } catch (Exception e) {
            LogUtil.e("SecurityAndPrivacyLogic", e.getMessage());
        }
    }

    /**
     * Uses the same code-to-message mapping as queryBindStatus, without a callback. For example, a
     * reply whose code is -1 sends what=5 and sets the status to 2, and a reply whose code is 1
     * sends what=3 with the details map under the key "response" and sets the status to 3.
     */
    void handleBindResponse(String response) {
        try {
            int code = parseResultCode(response);
            Message msg = new Message();
            Bundle msgData = new Bundle();
            msg.setData(msgData);
            switch (code) {
                case 1:
                    msg.what = 3;
                    HashMap<String, String> bindInfo = parseBindInfo(response);
                    msgData.putSerializable("response", bindInfo);
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                    setBindStatus(3);
                    break;
                case 0:
                    msg.what = 2;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                    bindStatus = 2;
                    break;
                case -1:
                    msg.what = 5;
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                    bindStatus = 2;
                    break;
                case 40004:
                    break;

                default:
                    LogUtil.e("SecurityAndPrivacyLogic", "must login before query device bind status");
                    break;
            }
        } catch (Exception e) {
            LogUtil.e("SecurityAndPrivacyLogic", "an error happend when parse response errcode");
        }
    }

    /**
     * 获取服务返回的 code 字段
     * 
     * @param source 服务返回内容
     * @return code 字段的值
     * @throws Exception 异常
     */
    int parseResultCode(String source) throws Exception {
        String jsonStr = ClipboardUtil.extractJson(source);
        JSONTokener jsonParser = new JSONTokener(jsonStr);
        JSONObject jsonObject = (JSONObject) jsonParser.nextValue();
        return jsonObject.getInt("code");
    }

    /**
     * The top level must contain an "errcode" integer, which is read but not used, and a "result"
     * array; values are copied from the first array element only. On a JSONException the map keeps
     * the entries added so far and is still returned, so it may be partial or empty. A
     * ClassCastException from the cast is not caught here and reaches the caller's catch.
     */
    HashMap<String, String> parseBindInfo(String response) {
        HashMap<String, String> data = new HashMap<String, String>();
        String jsonStr;
        try {
            jsonStr = ClipboardUtil.extractJson(response);
            JSONTokener jsonParser = new JSONTokener(jsonStr);
            JSONObject firstJSON = (JSONObject) jsonParser.nextValue();
            int errcode = firstJSON.getInt("errcode");
            JSONArray resultList = firstJSON.getJSONArray("result");
            // If "result" is empty, this throws a JSONException, and the returned map is empty.
            JSONObject jo = resultList.getJSONObject(0);
            data.put("device_id", jo.getString("device_id"));
            data.put("device_name", jo.getString("device_name"));
            data.put("uid", jo.getString("uid"));
            data.put("uuap", jo.getString("uuap"));
            data.put("due_time", jo.getString("due_time"));
            data.put("bind_md5", jo.getString("bind_md5"));
            data.put("bind_status", jo.getString("bind_status"));
        } catch (JSONException e) {
            LogUtil.e("", "Exception", e);
        }
        return data;
    }
}
