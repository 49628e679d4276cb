/*
 * The constructor adds only uid, and the caller chains the add* methods it needs. Each of these
 * reads a UserInfo2 field or the device state, adds params and returns this, so the caller decides
 * which fields go in and in what order.
 */
package com.baidu.hi.protocol.command;

import android.os.Build;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.utils.NetworkUtil;

import java.util.Locale;

/**
 * user:login, the first request on a new IM connection. Each add* call copies one part of the
 * user's sign-in (taken from the auth session) into the header; the body is empty.
 */
public class LoginCommand extends BaseCommand3 {

    /** Platform code of this client (8, Android). */
    static final String PLATFORM = "8";

    /**
     * Source of every value except platform, device model, network, language, timestamp and
     * ability.
     */
    private final UserInfo2 userInfo;

    public LoginCommand(UserInfo2 userInfo) {
        super("user", "login", "1.0");
        this.userInfo = userInfo;
        addParam("uid", String.valueOf(userInfo.uid));
    }

    public UserInfo2 getUserInfo() {
        return userInfo;
    }

    public LoginCommand addAccount() {
        addParam("account", userInfo.account);
        addParam("login_type", String.valueOf(userInfo.loginType));
        // phone and country are added together, and only when a phone is set.
        if (userInfo.phone != null) {
            addParam("phone", userInfo.phone);
            addParam("country", userInfo.countryOrRegion);
        }
        return this;
    }

    public LoginCommand addPassword() {
        addParam("password", userInfo.password);
        return this;
    }

    public LoginCommand addClientVersion() {
        addParam("imversion", String.valueOf(userInfo.getImVersion()));
        return this;
    }

    public LoginCommand addPlatform() {
        addParam("platform", PLATFORM);
        return this;
    }

    public LoginCommand addDeviceInfo() {
        addParam("device_type", userInfo.deviceType);
        addParam("device_id", userInfo.deviceId);
        // The model comes from the device itself, not from userInfo.
        addParam("device_model", Build.MODEL);
        return this;
    }

    public LoginCommand addNetworkType() {
        // The network type is read when this method is called, through HiApplication.context.
        addParam("net", NetworkUtil.getNetworkTypeName(HiApplication.context));
        return this;
    }

    public LoginCommand addLanguage() {
        addParam("language", Locale.getDefault().toString());
        return this;
    }

    public LoginCommand addLoginToken() {
        addParam("login_token", userInfo.loginToken);
        return this;
    }

    public LoginCommand addTimestamp() {
        // Epoch milliseconds at the moment addTimestamp is called, not when the command is sent.
        addParam("timestamp", String.valueOf(System.currentTimeMillis()));
        return this;
    }

    /** What this client can take, as in login_ready. */
    public LoginCommand addCapabilities() {
        // Bit flags ORed together: 0x02|0x04|0x08 is 14, and adding 0x100, 0x400, 0x800 and 0x1000
        // gives 7438, sent as decimal text.
        addParam("ability", String.valueOf(0x02 | 0x04 | 0x08 | 0x100 | 0x400 | 0x800 | 0x1000));
        return this;
    }

    public LoginCommand addStatus() {
        addParam("status", String.valueOf(userInfo.status));
        return this;
    }

    @Override
    protected String buildBody() {
        return null;
    }
}
