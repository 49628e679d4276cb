/*
 * Typed settings kept in one private SharedPreferences file, fetched through the application
 * context on every call. The generic put, get and remove helpers do the storing, each write
 * committed with apply(), and the named accessors fix each setting's key and default on top of
 * them. Some keys are a prefix plus a name, and a few results are derived or assembled:
 * getDeviceId makes and stores an id on first use, getConfigVersion reads one field of stored
 * JSON, and getMsgCancelConfig and getTimestamp build objects from several keys.
 */
package com.baidu.hi.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.Timestamp;

import java.util.UUID;

/**
 * The app's settings in one SharedPreferences file, with typed accessors for the named ones.
 */
public final class PreferenceUtil {

    /**
     * Every accessor goes through this one file name; changing it would leave previously stored
     * settings unread.
     */
    private static final String PREF_NAME = "hi_preferences";

    private PreferenceUtil() {
    }

    /**
     * The recall (message cancel) settings from the dynamic config.
     */
    public static class MsgCancelConfig {
        /** How long after sending a message may be recalled, in seconds. */
        public int timeLimit;
    }

    /**
     * Fetched per call rather than held in a field; HiApplication.context has to be set before the
     * first accessor runs, or this throws NullPointerException.
     */
    private static SharedPreferences prefs() {
        return HiApplication.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory values at once and writes the file in the background, so a
     * later get in the same process sees the value; every put helper and remove below commit the
     * same way.
     */
    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds a value of another type, so
     * each key must keep one type; the same goes for getInt, getBoolean and getString.
     */
    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * A null value removes the key, so getString then answers with its default.
     */
    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * After removal every typed getter falls back to the default it is given.
     */
    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * A random id made on first use and kept for the life of the installation.
     */
    public static synchronized String getDeviceId() {
        String id = getString("device_id", null);
        // Only the first call, or one after the key is gone, creates an id; the class lock stops
        // two concurrent first calls from storing different ids.
        if (id == null) {
            // A random UUID without its four hyphens: 32 lowercase hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            putString("device_id", id);
        }
        return id;
    }

    /**
     * The language the UI runs in, e.g. "zh" or "en".
     */
    public static String getCurrentLanguage() {
        // Comes from HiApplication's locale, not from the stored multi_language_index.
        return HiApplication.getAppLocale().getLanguage();
    }

    /**
     * 0 follows the system, 1 Chinese, 2 English.
     */
    public static int getMultiLanguageIndex() {
        return getInt("multi_language_index", 0);
    }

    public static void setMultiLanguageIndex(int index) {
        putInt("multi_language_index", index);
    }

    public static int getTranslateLanguageIndex() {
        return getInt("translate_language_index", 0);
    }

    /**
     * The flag and the state written by setAutoTranslateState live under separate keys; setting
     * one leaves the other as it was.
     */
    public static int getAutoTranslateFlag() {
        return getInt("auto_translate_flag", 0);
    }

    public static void setAutoTranslateFlag(int flag) {
        putInt("auto_translate_flag", flag);
    }

    public static void setAutoTranslateState(int state) {
        putInt("auto_translate_state", state);
    }

    public static int getTranslateCount() {
        return getInt("translate_count", 0);
    }

    public static void setTranslateCount(int count) {
        putInt("translate_count", count);
    }

    public static void setLastCopyTime(long time) {
        putLong("last_copy_time", time);
    }

    public static int getTransferGuideShown() {
        return getInt("transfer_guide_shown", 0);
    }

    public static void setTransferGuideShown(int shown) {
        putInt("transfer_guide_shown", shown);
    }

    public static int getHiboxGuideShown() {
        return getInt("hibox_guide_shown", 0);
    }

    public static void setHiboxGuideShown(int shown) {
        putInt("hibox_guide_shown", shown);
    }

    public static int getHiboxTransferGuideShown() {
        return getInt("hibox_transfer_guide_shown", 0);
    }

    public static void setHiboxTransferGuideShown(int shown) {
        putInt("hibox_transfer_guide_shown", shown);
    }

    /**
     * Only ever writes true; the key reads false again only after
     * remove("push_verify_guide_shown").
     */
    public static void setPushVerifyGuideShown() {
        putBoolean("push_verify_guide_shown", true);
    }

    public static boolean isPushVerifyGuideShown() {
        return getBoolean("push_verify_guide_shown", false);
    }

    public static boolean isPrivacyAgreed() {
        return getBoolean("privacy_agreed", false);
    }

    public static void setPrivacyAgreed(boolean agreed) {
        putBoolean("privacy_agreed", agreed);
    }

    public static boolean isCleanCookie() {
        return getBoolean("clean_cookie", false);
    }

    public static void setCleanCookie(boolean clean) {
        putBoolean("clean_cookie", clean);
    }

    /**
     * Flags live under "flag_" plus the name and read false when absent; clearFlag removes the key
     * rather than storing false, which gives hasFlag the same result.
     */
    public static boolean hasFlag(String flag) {
        return getBoolean("flag_" + flag, false);
    }

    public static void clearFlag(String flag) {
        remove("flag_" + flag);
    }

    /**
     * Switches live under "switch_" plus the name and read 0 until a value is stored.
     */
    public static int getSwitchValue(String name) {
        return getInt("switch_" + name, 0);
    }

    public static boolean isPhoneContactsEnabled() {
        return getBoolean("phone_contacts_enabled", false);
    }

    /**
     * True until the user picks "never notify" on the float-notification alert.
     */
    public static boolean shouldShowFloatNotificationAlert() {
        // Defaults to true, so the alert shows until the key holds false.
        return getBoolean("float_notification_alert", true);
    }

    public static void setMenuShowing(boolean showing) {
        putBoolean("menu_showing", showing);
    }

    public static int getLastPageIndex() {
        return getInt("last_page_index", 0);
    }

    public static void setLastPageIndex(int index) {
        putInt("last_page_index", index);
    }

    public static int getFaceToFaceTipsNumber() {
        return getInt("f2f_tips_number", 0);
    }

    public static int getFaceToFaceMemberAmount() {
        return getInt("f2f_member_amount", 0);
    }

    public static void setF2fActiveTime(int seconds) {
        putInt("f2f_active_time", seconds);
    }

    public static int getEappNewCount() {
        return getInt("eapp_new_count", 0);
    }

    public static void setEappNewCount(int count) {
        putInt("eapp_new_count", count);
    }

    public static long getGroupListTimestamp() {
        return getLong("group_list_timestamp", 0L);
    }

    public static void saveGroupListTimestamp(long timestamp) {
        putLong("group_list_timestamp", timestamp);
    }

    public static int getGroupPageSize() {
        // Defaults to 50 while no value is stored; getTopicPageSize below does the same.
        return getInt("group_page_size", 50);
    }

    public static int getTopicPageSize() {
        return getInt("topic_page_size", 50);
    }

    public static long getOfflineMsgTime() {
        return getLong("offline_msg_time", 0L);
    }

    public static long getClipboardToken() {
        return getLong("clipboard_token", 0L);
    }

    public static long getPopupToken() {
        return getLong("popup_token", 0L);
    }

    public static String getAudioSystemMsgTargets() {
        // Defaults to "[]", the text of an empty JSON array, rather than null.
        return getString("audio_system_msg_targets", "[]");
    }

    public static void setAudioSystemMsgTargets(String json) {
        putString("audio_system_msg_targets", json);
    }

    public static void saveDynamicConfigJson(String json) {
        putString("dynamic_config_json", json);
    }

    /**
     * The "version" of the stored dynamic config, empty when there is none.
     */
    public static String getConfigVersion() {
        String json = getString("dynamic_config_json", null);
        try {
            // fastjson throws a RuntimeException on malformed text; the catch turns it into "",
            // the same answer as a missing entry or a missing version.
            JSONObject config = json != null ? JSON.parseObject(json) : null;
            // getString converts a non-string value, so {"version":3} gives "3" and
            // {"version":"2.1"} gives "2.1".
            String version = config != null ? config.getString("version") : null;
            return version != null ? version : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static void saveMsgCancelConfig(MsgCancelConfig config) {
        // Only timeLimit is stored; an unfilled config stores 0, after which getMsgCancelConfig
        // returns a config with timeLimit 0 rather than null.
        putInt("msg_cancel_time_limit", config.timeLimit);
    }

    /**
     * Null until the dynamic config has brought one.
     */
    public static MsgCancelConfig getMsgCancelConfig() {
        // contains() tells a never-saved limit from a saved 0, which getInt alone cannot; after
        // saving timeLimit 120 this returns a config holding 120.
        if (!prefs().contains("msg_cancel_time_limit")) {
            return null;
        }
        MsgCancelConfig config = new MsgCancelConfig();
        config.timeLimit = getInt("msg_cancel_time_limit", 0);
        return config;
    }

    public static void saveRiskMsgJson(String json) {
        putString("risk_msg_json", json);
    }

    public static String getRiskMsgJson() {
        return getString("risk_msg_json", null);
    }

    public static void setLuckyTotalMoneyLimit(int limit) {
        putInt("lucky_total_money_limit", limit);
    }

    public static void setLuckyPersonMoneyLimit(int limit) {
        putInt("lucky_person_money_limit", limit);
    }

    public static void setLuckyRandomCountLimit(int limit) {
        putInt("lucky_random_count_limit", limit);
    }

    public static void setLuckyLikeCountLimit(int limit) {
        putInt("lucky_like_count_limit", limit);
    }

    public static void setLuckyLikePersonMoneyMin(int min) {
        putInt("lucky_like_person_money_min", min);
    }

    public static void setUnityTopicSwitch(int value) {
        putInt("unity_topic_switch", value);
    }

    public static void setHchatListMaxNumMobile(int max) {
        putInt("hchat_list_max_num_mobile", max);
    }

    public static void setBatchGetCount(int count) {
        putInt("batch_get_count", count);
    }

    /**
     * The list timestamps saved after the last fetches ("timestamp_team", "timestamp_friend",
     * "timestamp_block", "timestamp_common_deleted"); 0 for a list never fetched.
     */
    public static Timestamp getTimestamp() {
        Timestamp timestamp = new Timestamp();
        // Each list falls back to 0 on its own: with only timestamp_friend saved as 500, the
        // result holds 500 for friends and 0 for the rest.
        timestamp.teamTimestamp = getLong("timestamp_team", 0L);
        timestamp.friendTimestamp = getLong("timestamp_friend", 0L);
        timestamp.blockTimestamp = getLong("timestamp_block", 0L);
        // The blacklist has no key of its own and mirrors the block list's value.
        timestamp.blacklistTimestamp = timestamp.blockTimestamp;
        timestamp.commonDeletedTimestamp = getLong("timestamp_common_deleted", 0L);
        return timestamp;
    }
}
