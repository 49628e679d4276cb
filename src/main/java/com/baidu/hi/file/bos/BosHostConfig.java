/*
 * Keeps the storage host and its URL in two static fields. saveBosHost persists a host under the
 * preference key and then applies it to memory. The getters refill an empty field from that
 * preference on first use. applyBosHost sets both fields at once, while each getter's fallback
 * fills only its own field. The public methods synchronize on the class, and the private helpers
 * are only called from inside them, so the fields are changed under one lock.
 */
package com.baidu.hi.file.bos;

import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.utils.LogUtil;

/**
 * Host and URL are cached in memory, restored lazily from the "bospub" preference, and fall back
 * to Constant.BOS_URL.
 */
public class BosHostConfig {
    private static String cachedUrl = null;
    private static String cachedHost = null;

    public static synchronized String getBosUrl() {
        if (TextUtils.isEmpty(cachedUrl)) {
            restoreBosHost();
            if (TextUtils.isEmpty(cachedUrl)) {
                // This fallback keeps Constant.BOS_URL unchanged, scheme included.
                cachedUrl = Constant.BOS_URL;
            }
        }
        return cachedUrl;
    }

    public static synchronized String getBosHost() {
        if (TextUtils.isEmpty(cachedHost)) {
            restoreBosHost();
            if (TextUtils.isEmpty(cachedHost)) {
                cachedHost = Constant.BOS_URL.replace("http://", "").replace("https://", "");
            }
        }
        return cachedHost;
    }

    public static synchronized void saveBosHost(String bosHost) {
        // Null or empty input is logged and ignored, and the stored preference and both fields
        // stay as they were.
        if (TextUtils.isEmpty(bosHost)) {
            LogUtil.e("BOSConstant", "saveConfig empty bosHost");
            return;
        }

        // The preference is written before memory is updated, so a later restore after the process
        // restarts still finds the host.
        PreferenceUtil.putString("bospub", bosHost);
        applyBosHost(bosHost);
    }

    private static void restoreBosHost() {
        String bosHost = PreferenceUtil.getString("bospub", "");
        if (!TextUtils.isEmpty(bosHost)) {
            applyBosHost(bosHost);
        } else {
            LogUtil.e("BOSConstant", "restoreConfig empty bosHost, using default ");
        }
    }

    private static void applyBosHost(String bosHost) {
        // The comparison ignores case, so saving "Host" while "host" is cached changes nothing and
        // keeps the earlier spelling in both fields.
        if (!bosHost.equalsIgnoreCase(cachedHost)) {
            // Built with https no matter which scheme the default constant uses.
            cachedUrl = "https://" + bosHost;
            cachedHost = bosHost;
            LogUtil.w("BOSConstant", "resetMemValues:" + bosHost);
        } else {
            LogUtil.e("BOSConstant", "bosHost host not changed:" + bosHost);
        }
    }
}
