package com.baidu.hi.webapp.utils;

import android.content.Context;

import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.webapp.core.DialogItemFastJson;

import java.util.List;

/**
 * A bridge module that acts on the web screen (getWebSupport) and answers later through the
 * page's listener functions (registerJsFunction).
 */
public class HiModule extends HiStaticModule {

    /** What the web screen does for the modules; results go to the page's listeners. */
    public interface WebSupport {

        void detectFace(long faceServiceId, String data);

        void getSessionId(org.json.JSONObject data);

        /** false when a user is signed in already. */
        boolean gotoLogin(LoginLogic.LoginInputData data);

        void loginPassportNormal();

        void selectCountryCode(String data);

        void showCheckBoxDialog(String title, boolean cancelable, List<DialogItemFastJson> items,
                                DialogItemFastJson yes, DialogItemFastJson no);

        void showListDialog(String title, boolean cancelable, String cancelName, List<DialogItemFastJson> items);

        void showYesnoDialog(String title, boolean cancelable, String desc, DialogItemFastJson yes,
                             DialogItemFastJson no);
    }

    public Context getContext() {
        return getBridge().getContext();
    }

    public WebSupport getWebSupport() {
        return (WebSupport) getBridge().getWebSupport();
    }

    /** The page's function name that later results of the call go to. */
    public void registerJsFunction(String function, HiJsBridgeCall call) {
        call.setListener(function);
        getBridge().registerListener(function, call);
    }
}
