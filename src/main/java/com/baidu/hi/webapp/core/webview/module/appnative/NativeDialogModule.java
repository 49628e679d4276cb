/*
 * Shows native checkbox, list and yes/no dialogs that web pages request, under the appnative and
 * dialog module names. Each method parses the JSON data string, converts its items into
 * DialogItemFastJson beans, registers the call under a listener name for the user's later choice,
 * and hands the dialog to the web support object. Each method reports success once data is
 * present, even when count, list or buttons leave nothing to show. Empty data fails with "no
 * data", and any exception fails with "error".
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.webapp.core.DialogItemFastJson;
import com.baidu.hi.webapp.utils.HiJsBridgeCall;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.List;

/**
 * 原生弹框模块
 */
public class NativeDialogModule extends HiModule {

    /**
     * Name under which list and yes/no calls are registered for later clicks.
     */
    public static final String LISTENER_DIALOG_CLICK = "LISTENER_DIALOG_CLICK";

    /**
     * Name under which checkbox calls are registered.
     */
    public static final String LISTENER_SHOW_CHECKBOX = "LISTENER_SHOW_CHECKBOX";

    // 提供 appnative, dialog的别名
    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "dialog"};
    }

    /**
     * 多选框(showCheckbox)
     */
    @JSBridgeMethod
    public void showCheckbox(JBMap map) {
        final HiJsBridgeCall hiMap = new HiJsBridgeCall(map);
        try {
            String data = hiMap.getDataString();
            if (data != null && data.length() > 0) {
                JSONObject json = JSON.parseObject(data);
                if (json != null) {
                    // count only acts as a gate: any value above zero allows the dialog, and the
                    // items shown come from list.
                    int count = json.getIntValue("count");
                    if (count > 0) {
                        // Only a value of exactly 1 passes true for cancelable; a missing key
                        // reads as 0 and passes false.
                        int cancelable = json.getIntValue("cancelable");
                        String title = json.getString("title");
                        JSONArray list = json.getJSONArray("list");
                        JSONObject checkItem = json.getJSONObject("yes");
                        JSONObject defaultItem = json.getJSONObject("no");

                        DialogItemFastJson checkItemBean = null;
                        DialogItemFastJson defaultItemBean = null;
                        // A button bean is parsed only when its object exists, and the other stays
                        // null. Serializing with toJSONString and parsing again maps the object
                        // onto the bean class.
                        if (checkItem != null || defaultItem != null) {
                            checkItemBean = checkItem == null ? null
                                    : JSON.parseObject(checkItem.toJSONString(), DialogItemFastJson.class);
                            defaultItemBean = defaultItem == null ? null
                                    : JSON.parseObject(defaultItem.toJSONString(), DialogItemFastJson.class);
                        }

                        // Without a list, nothing is registered or shown, though success is still
                        // reported below.
                        if (list != null) {
                            List<DialogItemFastJson> dataList = JSON
                                    .parseArray(list.toJSONString(), DialogItemFastJson.class);
                            registerJsFunction(LISTENER_SHOW_CHECKBOX, hiMap);
                            getWebSupport().showCheckBoxDialog(title, cancelable == 1, dataList, checkItemBean,
                                    defaultItemBean);
                        }
                    }
                }
                hiMap.callbackSuccess();
            } else {
                hiMap.callbackFail("no data");
            }
        } catch (Exception e) {
            hiMap.callbackFail("error");
        }
    }

    /**
     * 列表选择框(showList)
     */
    @JSBridgeMethod
    public void showList(JBMap map) {
        final HiJsBridgeCall hiMap = new HiJsBridgeCall(map);
        try {
            String data = hiMap.getDataString();
            if (data != null && data.length() > 0) {
                JSONObject json = JSON.parseObject(data);
                if (json != null) {
                    int count = json.getIntValue("count");
                    if (count > 0) {
                        int cancelable = json.getIntValue("cancelable");
                        String title = json.getString("title");
                        String cancelName = json.getString("cancelname");
                        JSONArray list = json.getJSONArray("list");
                        if (list != null) {
                            List<DialogItemFastJson> dataList = JSON
                                    .parseArray(list.toJSONString(), DialogItemFastJson.class);
                            // Unlike showCheckbox, an empty parsed list is skipped here as well.
                            if (dataList != null && dataList.size() > 0) {
                                registerJsFunction(LISTENER_DIALOG_CLICK, hiMap);
                                getWebSupport().showListDialog(title, cancelable == 1, cancelName, dataList);
                            }
                        }
                    }
                }
                hiMap.callbackSuccess();
            } else {
                hiMap.callbackFail("no data");
            }
        } catch (Exception e) {
            hiMap.callbackFail("error");
        }
    }

    /**
     * 是非选择框(YesNo)
     */
    @JSBridgeMethod
    public void showYesno(JBMap map) {
        final HiJsBridgeCall hiMap = new HiJsBridgeCall(map);
        try {
            String data = hiMap.getDataString();
            if (data != null && data.length() > 0) {
                JSONObject json = JSON.parseObject(data);
                if (json != null) {
                    int count = json.getIntValue("count");
                    if (count > 0) {
                        int cancelable = json.getIntValue("cancelable");
                        String title = json.getString("title");
                        String desc = json.getString("desc");
                        JSONObject yes = json.getJSONObject("yes");
                        JSONObject no = json.getJSONObject("no");

                        // The dialog needs at least one of yes or no; with neither, nothing is
                        // registered or shown.
                        if (yes != null || no != null) {
                            DialogItemFastJson yesBean = yes == null ? null
                                    : JSON.parseObject(yes.toJSONString(), DialogItemFastJson.class);
                            DialogItemFastJson noBean =
                                    no == null ? null : JSON.parseObject(no.toJSONString(), DialogItemFastJson.class);
                            // Shares the click listener name with showList.
                            registerJsFunction(LISTENER_DIALOG_CLICK, hiMap);
                            getWebSupport().showYesnoDialog(title, cancelable == 1, desc, yesBean, noBean);
                        }
                    }
                }
                hiMap.callbackSuccess();
            } else {
                hiMap.callbackFail("no data");
            }
        } catch (Exception e) {
            hiMap.callbackFail("error");
        }
    }
}
