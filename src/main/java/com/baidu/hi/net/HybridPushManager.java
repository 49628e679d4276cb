package com.baidu.hi.net;

import android.content.Context;
import android.os.Build;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.UserSetDeviceCommand;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;

import java.util.Locale;

/**
 * Push besides the IM connection: on phones whose maker runs a push channel, the device is
 * registered with the IM server (user:set_device) after each login and when the language
 * changes, so that messages reach it while the app is not connected.
 */
public class HybridPushManager {

    private static final HybridPushManager INSTANCE = new HybridPushManager();

    public static HybridPushManager getInstance() {
        return INSTANCE;
    }

    private HybridPushManager() {
    }

    public void onLoginSuccess(Context context) {
        UserSetDeviceCommand.DeviceType type = pushDeviceType();
        UserInfo2 user = AccountManager.getInstance().getCurrentUser();
        if (type == null || user == null) {
            return;
        }
        NetworkManager.getInstance().send(new UserSetDeviceCommand(user.deviceId, type,
                UserSetDeviceCommand.CancelType.LOGIN, null, UserSetDeviceCommand.MessageDetail.SHOW,
                HiApplication.isChinese() ? UserSetDeviceCommand.Language.CN : UserSetDeviceCommand.Language.EN,
                null));
    }

    /** The maker push channel of this phone; null where there is none. */
    private static UserSetDeviceCommand.DeviceType pushDeviceType() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        switch (maker) {
            case "huawei":
                return UserSetDeviceCommand.DeviceType.TYPE_HUAWEI;
            case "xiaomi":
                return UserSetDeviceCommand.DeviceType.TYPE_XIAOMI;
            case "oppo":
                return UserSetDeviceCommand.DeviceType.TYPE_OPPO;
            case "meizu":
                return UserSetDeviceCommand.DeviceType.TYPE_MEIZU;
            case "vivo":
                return UserSetDeviceCommand.DeviceType.TYPE_VIVO;
            default:
                return null;
        }
    }
}
