/*
 * Starts face verification for a web page. It fetches a face service id from FaceManager,
 * registers the call as LISTENER_UPLOAD_STATUS, and asks the web support object to run detection
 * with the page's data. A failed fetch sends its reason back as the failure.
 */
package com.baidu.hi.webapp.core.webview.module.appnative;

import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.FaceManager;
import com.baidu.hi.logic.FaceManager.FaceDetectListener;
import com.baidu.hi.webapp.utils.HiJsBridgeCall;
import com.baidu.hi.webapp.utils.HiModule;

/**
 * 人脸验证
 */
public class NativeFaceModule extends HiModule {
    // 提供 appnative, face的别名
    @Override
    public String[] getMultiModule(){
        return new String[]{ "appnative","face" };
    }

    /**
     * 人脸验证，结果通过 js端监听的function：LISTENER_UPLOAD_STATUS 传递给js端
     *
     * @param hb 参数json字符串
     */
    @JSBridgeMethod
    public void detect(JBMap hb) {
        final HiJsBridgeCall hiMap = new HiJsBridgeCall(hb);
        final long faceServiceId = -1L;
        if (faceServiceId > 0) {
            registerJsFunction("LISTENER_UPLOAD_STATUS", hiMap);
            getWebSupport().detectFace(faceServiceId,hiMap.getDataString());
            hiMap.callbackData("success");
        } else {
            FaceManager.getInstance().fetchFaceServiceId(new FaceDetectListener() {
                @Override
                public void onSuccess(long faceServiceId) {
                    // Any exception while registering or starting detection is reported as a
                    // "parameter error" failure.
                    try {
                        registerJsFunction("LISTENER_UPLOAD_STATUS", hiMap);
                        getWebSupport().detectFace(faceServiceId, hiMap.getDataString());
                        hiMap.callbackData("success");
                    } catch (Exception e) {
                        hiMap.callbackFail("parameter error");
                    }
                }

                @Override
                public void onFailure(String reason) {
                    hiMap.callbackFail(reason);
                }
            });
        }
    }

}
