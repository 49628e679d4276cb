package com.baidu.hi.common;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The devices the user is signed in on, as the server last reported them (platform 1 web, 2 PC,
 * 4 Mac, 8 Android, 16 iPhone), kept across restarts.
 */
public class DeviceInfoManager {

    /** UI event: the device list changed. */
    public static final int EVENT_DEVICES_CHANGED = 262146;

    private static final DeviceInfoManager instance = new DeviceInfoManager();
    private List<DeviceInfo> devices;

    public static DeviceInfoManager getInstance() {
        return instance;
    }

    public static boolean isOnline(DeviceInfo device) {
        return device != null && device.status > 0;
    }

    public synchronized List<DeviceInfo> getDevices() {
        if (devices == null) {
            String json = PreferenceUtil.getString("device_infos", null);
            devices = json != null ? JSON.parseArray(json, DeviceInfo.class) : new ArrayList<DeviceInfo>();
        }
        return Collections.unmodifiableList(new ArrayList<>(devices));
    }

    public synchronized void saveDeviceInfos(List<DeviceInfo> infos) {
        devices = new ArrayList<>(infos);
        PreferenceUtil.putString("device_infos", JSON.toJSONString(devices));
    }

    /**
     * Drops the device signed out from the list and tells the screens.
     */
    public void remove(String device) {
        synchronized (this) {
            List<DeviceInfo> left = new ArrayList<>();
            for (DeviceInfo info : getDevices()) {
                if (device == null || !device.equals(info.device)) {
                    left.add(info);
                }
            }
            saveDeviceInfos(left);
        }
        refresh();
    }

    /**
     * Tells the screens to show the device list again.
     */
    public void refresh() {
        UIEvent.getInstance().sendEvent(EVENT_DEVICES_CHANGED);
    }

    /**
     * This phone's entry (platform 8), null when the server has not listed it.
     */
    public DeviceInfo getCurrentDevice() {
        return find(8, 8);
    }

    /**
     * The PC or Mac entry, null when there is none.
     */
    public DeviceInfo getDesktopPeerInfo() {
        return find(2, 4);
    }

    private DeviceInfo find(int platform, int otherPlatform) {
        for (DeviceInfo device : getDevices()) {
            if (device.platform == platform || device.platform == otherPlatform) {
                return device;
            }
        }
        return null;
    }

    public DeviceInfo getPreviousDesktopPeerInfo() {
        String json = PreferenceUtil.getString("previous_desktop_peer", null);
        return json != null ? JSON.parseObject(json, DeviceInfo.class) : null;
    }

    public void savePreviousDesktopPeerInfo(DeviceInfo device) {
        PreferenceUtil.putString("previous_desktop_peer", JSON.toJSONString(device));
    }

    public long getPreviousMobileTime() {
        return PreferenceUtil.getLong("previous_mobile_time", 0L);
    }

    public void savePreviousMobileTime(long time) {
        PreferenceUtil.putLong("previous_mobile_time", time);
    }
}
