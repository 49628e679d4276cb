/*
 * Lets web pages open the AR scanner or the AR money screen through the bridge, under the
 * appnative and ar module names. Each call wraps its bridge map in a HiJsBridgeCall to reply. run
 * reads the type and key from a JSON data field, or from the map itself when that field has no
 * type.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.ARManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.webapp.utils.HiJsBridgeCall;
import com.baidu.hi.webapp.utils.HiModule;

public class NativeARMoneyModule extends HiModule {
    private static final String TAG = "NativeARMoneyModule";

    @Override
    public String[] getMultiModule() {
        return new String[]{"appnative", "ar"};
    }

    @JSBridgeMethod
    public void showARScan(JBMap hb) {
        HiJsBridgeCall hiMap = new HiJsBridgeCall(hb);
        ARManager.getInstance().openARScan(getContext());
        hiMap.callbackData("showARScan success");
    }

    @JSBridgeMethod
    public void showARMoney(JBMap hb) {
        HiJsBridgeCall hiMap = new HiJsBridgeCall(hb);
        String arKey = hb.getString("text");
        LogUtil.i(TAG, "showARMoney:: arKey->" + arKey);
        // An empty key is only logged and no callback is sent, so the page gets no reply.
        if (TextUtils.isEmpty(arKey)) {
            LogUtil.i(TAG, "showARMoney:: arKey is empty!");
        } else {
            ARManager.getInstance().openARMoney(getContext(), arKey);
            hiMap.callbackData("showARMoney success");
        }
    }

    @JSBridgeMethod
    public void run(JBMap hb) {
        // A null map returns without any reply.
        if (hb != null) {
            HiJsBridgeCall hiMap = new HiJsBridgeCall(hb);
            JSONObject contents = JSON.parseObject(hb.getString("data"));
            String type;
            String arKey;
            // The JSON payload is used only when it has a type key; otherwise both values come
            // from the top-level map.
            if (contents != null && contents.containsKey("type")) {
                type = contents.getString("type");
                arKey = contents.getString("key");
            } else {
                type = hb.getString("type");
                arKey = hb.getString("key");
            }
            JSONObject json = new JSONObject();
            // Type "6" opens the scanner, and type "0" opens AR money and needs a key. Any other
            // type opens nothing but still reports success with an empty url.
            if ("6".equals(type)) {
                ARManager.getInstance().openARScan(getContext());
            } else if ("0".equals(type)) {
                if (TextUtils.isEmpty(arKey)) {
                    LogUtil.i(TAG, "showARMoney:: arKey is empty!");
                    hiMap.callbackFail("key is null");
                    return;
                }
                ARManager.getInstance().openARMoney(getContext(), arKey);
            }
            json.put("url", "");
            hiMap.setData(json);
            hiMap.callbackSuccess();
        }
    }
}
