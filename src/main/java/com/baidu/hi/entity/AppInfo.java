package com.baidu.hi.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * A third-party app that shares into the chat, as the app-info service describes it: the reply
 * (json) is kept whole so it can be cached and parsed again.
 */
public class AppInfo {

    public String apiKey;
    public String json;
    public int errorCode;
    public String errorMsg;
    public String appName;
    public String appIcon;
    public String iconUrl;
    public String packageName;
    public String sign;
    public long updateTime;

    /**
     * Reads a reply of the form {"error_code": 200, "error_msg": "", "data": {"api_key", "app_name",
     * "app_icon", "icon_url", "package_name", "sign"}}. A reply that is not JSON gives error code -1.
     */
    public static AppInfo parse(String response) {
        AppInfo info = new AppInfo();
        info.json = response;
        info.errorCode = -1;
        try {
            JSONObject root = JSON.parseObject(response);
            info.errorCode = root.getIntValue("error_code");
            info.errorMsg = root.getString("error_msg");
            JSONObject data = root.getJSONObject("data");
            if (data != null) {
                info.apiKey = data.getString("api_key");
                info.appName = data.getString("app_name");
                info.appIcon = data.getString("app_icon");
                info.iconUrl = data.getString("icon_url");
                info.packageName = data.getString("package_name");
                info.sign = data.getString("sign");
            }
        } catch (RuntimeException e) {
            info.errorMsg = e.getMessage();
        }
        return info;
    }

    public String getJson() {
        return json;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSign() {
        return sign;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
