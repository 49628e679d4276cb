/*
 * Exposes account-related operations to web pages through the JS bridge, under both the "service"
 * and "account" module names. Each bridge method wraps its JBMap in a HiJsBridgeCall, reads the
 * page's data string and answers through callbackSuccess, callbackFail or callbackData. Operations
 * that finish later (country selection, session lookup, user info loading) first register the call
 * under a listener key, then deliver results through getWebSupport() or notifyListener.
 * loadUserInfo does its lookup on TaskExecutor and builds replies with createResultJSONObj for
 * users and addPublicAccountInfo for public accounts. Both password entry points go through
 * resetPassword, which starts the Login activity with fragment extras.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.eap.lib.AuthException;
import com.baidu.eap.lib.AuthManager;
import com.baidu.eap.lib.models.VerifyCodeInfo;
import com.baidu.hi.BaseBridgeActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.activities.CountrySelectActivity;
import com.baidu.hi.activities.Login;
import com.baidu.hi.activities.LoginDelegateYunDuo;
import com.baidu.hi.eapp.logic.AppNotifyLogic;
import com.baidu.hi.imageloader.ImageResult;
import com.baidu.hi.imageloader.request.ImageRequest2;
import com.baidu.hi.imageloader.callback.ImageResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.entity.EmployeeEntity;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.webapp.core.webview.presenters.AccountInfo;
import com.baidu.hi.webapp.utils.HiJsBridgeCall;
import com.baidu.hi.webapp.utils.HiModule;
import com.baidu.hi.common.Constant;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ServiceAccountModule extends HiModule {
    private static final String TAG = "ServiceAccountModule";

    /**
     * Listener keys that pending bridge calls are registered under, so results produced later by a
     * picker or a background task can still reach the calling page.
     */
    public static final String LISTENER_SELECT_COUNTRY = "LISTENER_SELECT_COUNTRY";
    public static final String LISTENER_LOAD_USER_INFO = "LISTENER_LOAD_USER_INFO";

    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "account"};
    }

    // 登录入口逻辑
    @JSBridgeMethod
    public void gotoLogin(JBMap map) {
        HiJsBridgeCall call = new HiJsBridgeCall(map);
        // inputData is null whenever the data string fails any check in paraseLoginInputData, so
        // every incomplete request gets the same "invalid parameter" reply.
        LoginLogic.LoginInputData inputData = paraseLoginInputData(call.getDataString());

        if (inputData == null) {
            call.callbackFail("invalid parameter");
        } else {
            // A false result from the web support is reported to the page as already logged in.
            boolean result = getWebSupport().gotoLogin(inputData);
            if (result) {
                call.callbackSuccess();
            } else {
                call.callbackFail("already logined");
            }
        }
    }

    // 获取国家代码
    @JSBridgeMethod
    public void selectCountryCode(JBMap map) {
        HiJsBridgeCall call = new HiJsBridgeCall(map);

        Context context = getContext();
        // Without a context no country picker can be opened, so the call fails at once.
        if (context == null) {
            call.callbackFail("Context Error");
        } else {
            // The call is registered under LISTENER_SELECT_COUNTRY before the picker opens, so it
            // is already in place when the picker reports back.
            registerJsFunction(LISTENER_SELECT_COUNTRY, call);
            CountrySelectActivity.selectCountryCode(context, new CountrySelectActivity.CountrySelectCallback() {
                @Override
                public void onSuccess(String countryCode) {
                    LogUtil.d(TAG, "WebApp::selectCountryCode:" + countryCode);
                    String data = "{\"countryCode\":" + countryCode + "}";
                    getWebSupport().selectCountryCode(data);
                }

                // A cancelled picker sends onfail 1 with err "cancel" through the same
                // selectCountryCode channel that the success path uses.
                public void onFail() {
                    LogUtil.d(TAG, "WebApp::selectCountryCode: error");
                    String data = "{\"onfail\":1,\"err\":\"cancel\"}";
                    getWebSupport().selectCountryCode(data);
                }
            });
            // The immediate reply only says the selection is pending; the chosen code arrives
            // later through the picker callback above.
            call.callbackData("getting");
        }
    }


    @JSBridgeMethod
    public void setEapPassword(JBMap map) {
        HiJsBridgeCall call = new HiJsBridgeCall(map);

        Context context = getContext();
        if (context == null) {
            call.callbackFail("Context Error");
        } else {
            // Both password entry points work only when this app id check passes; otherwise the
            // page is told the feature is not supported.
            if (HiApplication.getInstance().isAppId("2")) {
                // true selects the path that fetches a verification code before opening the login
                // screen.
                resetPassword(true);
                // Success is reported as soon as resetPassword returns, although it can return
                // without opening anything and its code fetch runs in the background, so success
                // does not mean a screen opened.
                call.callbackSuccess();
            } else {
                call.callbackFail("Not supported");
            }
        }
    }

    @JSBridgeMethod
    public void resetEapPassword(JBMap map) {
        HiJsBridgeCall call = new HiJsBridgeCall(map);

        Context context = getContext();
        if (context == null) {
            call.callbackFail("Context Error");
        } else {
            if (HiApplication.getInstance().isAppId("2")) {
                // false opens the set-password screen directly, without fetching a verification
                // code.
                resetPassword(false);
                call.callbackSuccess();
            } else {
                call.callbackFail("Not supported");
            }
        }
    }

    @JSBridgeMethod
    public void get(JBMap map) {
        HiJsBridgeCall jsBridgeCall = new HiJsBridgeCall(map);

        AccountInfo accountInfo = new AccountInfo();
        // imid and corpId are always filled; name and baiduId are set only when a current user
        // exists, otherwise those fields keep AccountInfo's defaults.
        accountInfo.setImid(AccountManager.getInstance().getCurrentImid());
        accountInfo.setCorpId(AccountManager.getInstance().getCorpId());

        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        if (userInfo != null) {
            accountInfo.setName(userInfo.getDisplayName());
            accountInfo.setBaiduId(userInfo.account);
        }

        // fastjson serialises the AccountInfo bean into the JSON text returned to the page.
        jsBridgeCall.callbackData(JSON.toJSONString(accountInfo));
    }

    @JSBridgeMethod
    public void login(JBMap map) {
        HiJsBridgeCall jsBridgeCall = new HiJsBridgeCall(map);
        try {
            // Any exception from the passport login is caught and its message becomes the failure
            // reason; otherwise success is reported right after the call returns.
            getWebSupport().loginPassportNormal();
            jsBridgeCall.callbackSuccess();
        } catch (Exception e) {
            jsBridgeCall.callbackFail(e.getMessage());
        }
    }

    @JSBridgeMethod
    public void getSessionId(JBMap map) {
        HiJsBridgeCall call = new HiJsBridgeCall(map);
        try {
            // The call is registered before parsing, so it stays registered even when the data
            // string is not valid JSON and the catch below reports failure.
            registerJsFunction("LISTENER_EE_SESSION_GET", call);
            // org.json throws a JSONException on text that is not a JSON object, which lands in
            // the catch below.
            JSONObject jsonObject = new JSONObject(call.getDataString());
            getWebSupport().getSessionId(jsonObject);
            call.callbackSuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "---ee.session.get  无法转成jsonObject--" + e.getMessage());
            call.callbackFail("ee session get exceptionexception: " + e.getMessage());
        }
    }

    @JSBridgeMethod
    public void loadUserInfo(JBMap map) {
        final HiJsBridgeCall call = new HiJsBridgeCall(map);
        try {
            // Registered first, so the background task below can answer through notifyListener
            // after this method has already returned.
            registerJsFunction(LISTENER_LOAD_USER_INFO, call);
            com.alibaba.fastjson.JSONObject jsonObject =
                    com.alibaba.fastjson.JSONObject.parseObject(call.getDataString());
            // Both fields are read as strings and parsed, so {"userId":"123","userType":1} gives
            // userId 123 and userType 1; a missing or non-numeric value throws and is reported by
            // the catch.
            final long userId = Long.parseLong(jsonObject.getString("userId"));
            final long userType = Long.parseLong(jsonObject.getString("userType"));
            // Type 1 is looked up as the current user or a contact and type 4 as a public account;
            // any other type fails here before any background work starts.
            if (userType != 1 && userType != 4) {
                call.callbackFail("Invalid user type");
                return;
            }

            // The lookup and any avatar or account fetch run off the caller's thread; results
            // reach the page through notifyListener on the registered call, not through its
            // callback.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (userType == 1) {
                        UserInfo2 currUser = AccountManager.getInstance().getCurrentUser();
                        String userPic = null;
                        String userName = null;
                        // The current user is answered from its own record; any other id must be a
                        // known contact.
                        if (currUser.imid == userId) {
                            userPic = currUser.avatarPath;
                            userName = currUser.getDisplayName();
                        } else {
                            Contact2 contact2 = ContactManager3.getInstance().getContact(userId);
                            if (contact2 == null) {
                                // An unknown contact gets code 400, which carries only user_id.
                                call.notifyListener(createResultJSONObj(400, userId, null, null, null));
                                return;
                            }
                            userPic = contact2.getAvatarPath();
                            userName = contact2.getDisplayName();
                        }

                        List<DepartmentEntity> departments = null;
                        // Departments are added only when the corp is authed and an employee
                        // record exists; otherwise the reply has no departments key.
                        if (EappManager.getInstance().isCorpAuthed()) {
                            EmployeeEntity employeeEntity;
                            if (currUser.imid == userId) {
                                employeeEntity = currUser.getEmployee();
                            } else {
                                employeeEntity = AppNotifyLogic.getInstance().getEmployee(userId);
                            }

                            if (employeeEntity != null) {
                                departments = employeeEntity.parseAndGetDepartmentEntities();
                            }
                        }

                        if (!TextUtils.isEmpty(userPic)) {
                            // The avatar name is joined to AVATAR_PATH; if that file is missing it
                            // is fetched first and the reply is sent from the image callback,
                            // otherwise the reply is sent right away.
                            final String fileFullPath = Constant.AVATAR_PATH + userPic;
                            File userPicFile = new File(fileFullPath);
                            if (!userPicFile.exists()) {
                                ImageRequest2 imageRequest2 = new ImageRequest2(userPic, true, 4, userId);
                                // Copied into finals so the anonymous image callback can read
                                // them.
                                final List departments2 = departments;
                                final String showName = userName;
                                ImageCacheManager.getInstance().loadImage(imageRequest2, new ImageResponse() {
                                    @Override
                                    public void onImageResponse(ImageResult response) {
                                        com.alibaba.fastjson.JSONObject result;
                                        // A null or failed image result gives code 400, which
                                        // createResultJSONObj reduces to code and user_id,
                                        // dropping the name, path and departments.
                                        if (response != null && response.isSuccess()) {
                                            result = createResultJSONObj(200, userId, showName,
                                                    fileFullPath, departments2);
                                        } else {
                                            result = createResultJSONObj(400, userId, showName, fileFullPath,
                                                    departments2);
                                        }
                                        // replaceAll doubles every backslash in the JSON text, so
                                        // the two characters \" become the three characters \\"
                                        // before the text is passed on; pattern and replacement
                                        // are themselves regex-escaped.
                                        call.notifyListener(result.toJSONString().replaceAll("\\\\", "\\\\\\\\"));
                                    }
                                });
                            } else {
                                com.alibaba.fastjson.JSONObject result =
                                        createResultJSONObj(200, userId, userName, fileFullPath, departments);
                                call.notifyListener(result.toJSONString().replaceAll("\\\\", "\\\\\\\\"));
                            }
                        } else {
                            // Without an avatar name the reply has a null user_pic and no
                            // departments key, even when departments were found above.
                            com.alibaba.fastjson.JSONObject result =
                                    createResultJSONObj(200, userId, userName, null, null);
                            call.notifyListener(result.toJSONString().replaceAll("\\\\", "\\\\\\\\"));
                        }
                    } else if (userType == 4) {
                        // A cached public account is answered at once; otherwise it is fetched and
                        // the reply is sent from the fetch callback.
                        PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedAccount(userId);
                        if (publicAccount == null) {
                            EappConfig.getInstance().fetchPublicAccount(userId, new EappConfig.FetchCallback() {
                                @Override
                                public void onsuccess(PublicAccount account) {
                                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                                    addPublicAccountInfo(result, account);
                                    call.notifyListener(result);
                                }

                                @Override
                                public void onFail() {
                                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                                    // A failed fetch reports only code 400, with no user_id.
                                    result.put("code", 400);
                                    call.notifyListener(result);
                                }
                            });
                        } else {
                            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                            addPublicAccountInfo(result, publicAccount);
                            call.notifyListener(result);
                        }
                    } else {
                        call.callbackFail("Invalid user type");
                    }
                }
            });

            // Success is reported as soon as the task is queued; the user info itself arrives
            // later through the listener.
            call.callbackSuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "loadUserInfo  无法转成jsonObject" + e.getMessage());
            call.callbackFail("loadUserInfo exception: " + e.getMessage());
        }
    }

    /**
     * Builds the reply shared by the user-info paths. Code 200 carries user_id as a string,
     * user_name, user_pic and, when the list is non-empty, a departments array of department
     * names; any other code carries only user_id as a number. Example: (200, 42, "x", "/a.jpg",
     * null) gives code 200, user_id "42", user_name "x", user_pic "/a.jpg" and no departments.
     */
    public static com.alibaba.fastjson.JSONObject createResultJSONObj(int code, long userId, String userName,
                                                          String userPic, List<DepartmentEntity> departments) {
        com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
        result.put("code", code);
        if (code == 200) {
            result.put("user_id", String.valueOf(userId));
            result.put("user_name", userName);
            result.put("user_pic", userPic);
            if (departments != null && !departments.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (DepartmentEntity department : departments) {
                    jsonArray.add(department.getDepartmentName());
                }
                result.put("departments", jsonArray);
            }
        } else {
            result.put("user_id", userId);
        }

        return result;
    }

    /**
     * Gives code 200 with id and name only when getPubAccountHeadPath finds a local head image; a
     * null account or a missing image gives code 400.
     */
    void addPublicAccountInfo(com.alibaba.fastjson.JSONObject result, PublicAccount publicAccount) {
        if (publicAccount != null) {
            String path = getPubAccountHeadPath(publicAccount.getHeadUrl(), publicAccount.getId());
            if (path != null) {
                result.put("code", 200);
                result.put("user_id", publicAccount.getId());
                result.put("user_name", publicAccount.getName());
                result.put("user_pic", path);
            } else {
                result.put("code", 400);
            }
            result.put("user_pic", publicAccount.getHeadUrl());
        } else {
            result.put("code", 400);
        }
    }

    /**
     * Returns null unless accountType, inputType and inputDetail.data are all non-empty. For
     * inputType "tel" a missing countryCode defaults to "+86", so
     * {"accountType":"a","inputType":"tel","inputDetail":{"data":"123"}} yields data "123" with
     * country code "+86".
     */
    private LoginLogic.LoginInputData paraseLoginInputData(String dataString) {
        LoginLogic.LoginInputData result = null;

        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(dataString);
        if (jsonObject != null) {
            LoginLogic.LoginInputData inputData = new LoginLogic.LoginInputData();

            String accountType = jsonObject.getString("accountType");
            inputData.setAccountType(accountType);
            // Each check reads the value back through the getter just after setting it, so a later
            // field is read only once the earlier one has passed.
            if (!TextUtils.isEmpty(inputData.getAccountType())) {
                inputData.setInputType(jsonObject.getString("inputType"));
                if (!TextUtils.isEmpty(inputData.getInputType())) {
                    com.alibaba.fastjson.JSONObject detailObject = jsonObject.getJSONObject("inputDetail");
                    if (detailObject != null) {
                        inputData.setData(detailObject.getString("data"));
                        if (!TextUtils.isEmpty(inputData.getData())) {
                            if (inputData.getInputType().equals("tel")) {
                                inputData.setCountryCode(detailObject.getString("countryCode"));
                                if (TextUtils.isEmpty(inputData.getCountryCode())) {
                                    inputData.setCountryCode("+86");
                                }
                            }

                            result = inputData;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The head image file is PUBLIC_ACCOUNT_HEAD_DIR plus the id and ".jpg", so id 7 gives
     * "<dir>7.jpg". If the file is absent and a URL is given, a download to that name is requested
     * and the file is checked again; the path is returned only if the file exists at that point,
     * otherwise null.
     */
    private String getPubAccountHeadPath(String urlPath, long p_id) {
        String imgFile = null;
        String fileFullPath = Constant.PUBLIC_ACCOUNT_HEAD_DIR + p_id + ".jpg";

        File file = new File(fileFullPath);
        if (file.exists()) {
            imgFile = fileFullPath;
        } else if (urlPath != null) {
            AsyncHttpClientManager.getInstance().downloadFileWithHeaders(urlPath, Constant.PUBLIC_ACCOUNT_HEAD_DIR,
                    p_id + ".jpg", null, null);
            if (file.exists()) {
                imgFile = fileFullPath;
            }
        }
        return imgFile;
    }

    private void resetPassword(boolean toVerify) {
        Context context = getContext();
        // Runs only when this module's context is the activity currently on top, so a page in an
        // activity that is not on top cannot open the login screens.
        if (context == null || BaseBridgeActivity.getTopActivity() != context) {
            return;
        }

        // Initialised before either branch starts the Login activity.
        LoginDelegateYunDuo.init();

        UserInfo2 userInfo2 = AccountManager.getInstance().getCurrentUser();
        // The current user's country code and phone number are passed to whichever login screen
        // opens.
        final String countryCode = userInfo2.getCountryOrRegion();
        final String phoneNumber = userInfo2.getPhone();

        if (toVerify) {
            // The verification code is fetched on TaskExecutor, and the Login screen opens only
            // after the fetch succeeds, carrying the token it returned.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        VerifyCodeInfo verifyCodeInfor =  AuthManager.getInstance()
                                .fetchVerifyCode(phoneNumber, "resetpassword", false, countryCode);
                        context.startActivity(new Intent(context, Login.class)
                                .putExtra("INTENT_FRAGMENT_TAG", "InputVerifyFragment")
                                .putExtra("VIEW_TYPE", 2)
                                .putExtra("PHONE", phoneNumber)
                                .putExtra("ACTION", "resetpassword")
                                .putExtra("COUNTRY_CODE", countryCode)
                                .putExtra("TOKEN", verifyCodeInfor.getTokenAfterFetch()));
                    } catch (AuthException e) {
                        // An AuthException is shown as a toast with its message, and no screen is
                        // opened.
                        ToastUtil.showToast(e.getMessage());
                    }
                }
            });
        } else {
            // This branch opens the set-password fragment straight away, with no token.
            context.startActivity(new Intent(context, Login.class)
                    .putExtra("INTENT_FRAGMENT_TAG", "SetPasswordFragment")
                    .putExtra("VIEW_TYPE", 4)
                    .putExtra("PHONE", phoneNumber)
                    .putExtra("COUNTRY_CODE", countryCode));
        }
    }
}
