package com.baidu.hi.db;

import com.baidu.hi.entity.AssistantSetting;
import com.baidu.hi.entity.KeyValueEntry;

/**
 * The user's notification settings, kept as "config" entries of the keyvalue table ("1" on, "0"
 * off; a setting never stored is on).
 */
public class ConfigManager {

    private static final String TYPE = "config";
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    private static void put(String key, boolean on) {
        KeyValueEntry entry = new KeyValueEntry();
        entry.key = key;
        entry.type = TYPE;
        entry.content = on ? "1" : "0";
        KeyValueDBUtil.getInstance().insert(entry);
    }

    private static boolean get(String key) {
        KeyValueEntry entry = KeyValueDBUtil.getInstance().findByKeyAndType(key, TYPE);
        return entry == null || !"0".equals(entry.content);
    }

    public void enableSound() {
        put("sound", true);
    }

    public void disableSound() {
        put("sound", false);
    }

    public void enableVibrate() {
        put("vibrate", true);
    }

    public void disableVibrate() {
        put("vibrate", false);
    }

    public void enableLed() {
        put("led", true);
    }

    public void disableLed() {
        put("led", false);
    }

    public void enableSpeaker() {
        put("speaker", true);
    }

    public void disableSpeaker() {
        put("speaker", false);
    }

    public void enableNotifyBackground() {
        put("notify_background", true);
    }

    public void disableNotifyBackground() {
        put("notify_background", false);
    }

    public void enableNotifyPreview() {
        put("notify_preview", true);
    }

    public void disableNotifyPreview() {
        put("notify_preview", false);
    }

    public void setOnlinePush(boolean on) {
        put("online_push", on);
    }

    public AssistantSetting getSoundSettings() {
        AssistantSetting setting = new AssistantSetting();
        setting.sound = get("sound");
        setting.vibrate = get("vibrate");
        setting.led = get("led");
        setting.speaker = get("speaker");
        setting.notifyBackground = get("notify_background");
        setting.notifyPreview = get("notify_preview");
        setting.onlinePush = get("online_push");
        setting.showAssistant = get("online_push");
        return setting;
    }

    /** Turns the sound on (as when the phone is the only online device) and gives the settings. */
    public AssistantSetting getSoundConfigOn() {
        enableSound();
        return getSoundSettings();
    }

    /** Turns the sound off (as when another device is online) and gives the settings. */
    public AssistantSetting getSoundConfigOff() {
        disableSound();
        return getSoundSettings();
    }

    /** Forgets the stored cloud file entries; true once done. */
    public boolean clearAllCloudFile() {
        KeyValueDBUtil.getInstance().deleteWhere("type=?", new String[]{"cloud_file"});
        return true;
    }
}
