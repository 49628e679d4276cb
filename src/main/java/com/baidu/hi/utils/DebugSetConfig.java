/*
 * Reads debug settings from the "debug_set" SharedPreferences, opened once when getInstance is
 * first called with HiApplication.context. If that context was null at that first call, prefs
 * stays null for the life of the singleton and every getter returns its built-in default. String
 * and int reads go through two private get overloads, and the boolean flag reads the preferences
 * directly.
 */
package com.baidu.hi.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.hi.HiApplication;

/**
 * Settings a debug build (or a test) may change in the "debug_set" preferences: the sign-in
 * service's app ids and keys (placeholders unless set), its environment, the VoIP sample rate and
 * a forced upgrade flag.
 */
public final class DebugSetConfig {
    private static DebugSetConfig instance;

    private final SharedPreferences prefs;

    private DebugSetConfig(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized DebugSetConfig getInstance() {
        if (instance == null) {
            Context c = HiApplication.context;
            // The instance is cached even when prefs is null, so a context that appears later is
            // never picked up.
            instance = new DebugSetConfig(c == null ? null : c.getSharedPreferences("debug_set", Context.MODE_PRIVATE));
        }
        return instance;
    }

    private String get(String key, String def) {
        // SharedPreferences.getString throws ClassCastException if the key holds a value of
        // another type.
        return prefs == null ? def : prefs.getString(key, def);
    }

    private int get(String key, int def) {
        return prefs == null ? def : prefs.getInt(key, def);
    }

    public String getPassTpl() {
        return get("pass_tpl", "PASS_TPL_PLACEHOLDER");
    }

    public String getPassAppId() {
        return get("pass_app_id", "PASS_APP_ID_PLACEHOLDER");
    }

    public String getPassSignKey() {
        return get("pass_sign_key", "PASS_SIGN_KEY_PLACEHOLDER");
    }

    public String getPassRimIdDebug() {
        return get("pass_rim_id_debug", "PASS_RIM_ID_PLACEHOLDER");
    }

    public String getPassRimIdRelease() {
        return get("pass_rim_id_release", "PASS_RIM_ID_PLACEHOLDER");
    }

    public String getPassSofireAppKey() {
        return get("pass_sofire_app_key", "PASS_SOFIRE_APP_KEY_PLACEHOLDER");
    }

    public String getPassSofireSecKey() {
        return get("pass_sofire_sec_key", "PASS_SOFIRE_SEC_KEY_PLACEHOLDER");
    }

    public int getPassSofireHostId() {
        // 0 when no host id is stored or the preferences are unavailable.
        return get("pass_sofire_host_id", 0);
    }

    /** "online", "qa" or "rd". */
    public String getPassEnvironment() {
        return get("pass_environment", "online");
    }

    public int getSampleRate() {
        // 16000 samples per second when no rate is stored.
        return get("voip_sample_rate", 16000);
    }

    public boolean isForceUpgrade() {
        // False both when the flag is unset and when the preferences are unavailable.
        return prefs != null && prefs.getBoolean("force_upgrade", false);
    }
}
