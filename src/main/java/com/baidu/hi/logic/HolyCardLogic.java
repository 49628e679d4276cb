package com.baidu.hi.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.PreferenceUtil;

/**
 * The carrier card that makes the app's mobile data free ("holy card"). While it is in use the
 * app does not warn before large transfers on mobile data.
 */
public class HolyCardLogic {

    private static final HolyCardLogic instance = new HolyCardLogic();
    private volatile boolean cardUser;

    public static HolyCardLogic getInstance() {
        return instance;
    }

    /**
     * Takes up the card state last stored under "holy_card_user".
     *
     * @param since the time of the last sync, 0 for a full one
     */
    public void sync(long since) {
        cardUser = PreferenceUtil.getBoolean("holy_card_user", false);
    }

    /**
     * The user has the card and the phone is on mobile data.
     */
    public boolean isHolyCardActive() {
        if (!cardUser) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) HiApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
