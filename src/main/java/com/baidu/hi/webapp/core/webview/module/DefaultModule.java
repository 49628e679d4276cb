/*
 * Exposes two bridge calls to web pages: a fixed version number, and a config call that copies
 * appAgentId and corporateId from a JSON string into the download manager.
 */
package com.baidu.hi.webapp.core.webview.module;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.DownloadManager;
import com.baidu.hi.webapp.utils.HiStaticModule;

/**
 * 默认模块
 *
 */
public class DefaultModule extends HiStaticModule {
    @JSBridgeMethod
    public int version() {
        return 22;
    }

    @JSBridgeMethod
    public void config(String data){
        JSONObject json = JSONObject.parseObject(data);
        if (json != null) {
            DownloadManager.getInstance().setAppAgentId(json.getString("appAgentId"));
            DownloadManager.getInstance().setCorporateId(json.getString("corporateId"));
        }
    }

}
