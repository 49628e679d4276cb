/*
 * Immutable auth result read from the msg and plat attributes of the parser's current XML tag; the
 * boolean checks compare msg with fixed codes and are false when the attribute is missing.
 */
package com.baidu.hi.eapp.entity;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

/**
 * 访问公有offline返回的信息
 *
 */

public class CorpAuthEntity {

    private final String msg;
    private final int plat;

    private CorpAuthEntity(String msg, int plat) {
        this.msg = msg;
        this.plat = plat;
    }

    public int getPlat() {
        return plat;
    }

    // 是否设备绑定失效
    public boolean isDeviceBindExpired() {
        return "device_bind_expired".equals(msg);
    }

    // 是否登录失效
    public boolean isHisignExpired() {
        return "hisign_expired".equals(msg);
    }

    // 是否加密密钥错误
    public boolean isInvalidAesKey() {
        return "invalid_aeskey".equals(msg);
    }

    @NonNull
    public static CorpAuthEntity parse(@NonNull XmlPullParser parser) {
        String value = parser.getAttributeValue(null, "msg");
        String plat = parser.getAttributeValue(null, "plat");
        // plat becomes 0 when missing, empty or not all digits, e.g. "3" gives 3 while "-3" or "x"
        // gives 0; a digit string beyond int range makes parseInt throw NumberFormatException.
        int i = !TextUtils.isEmpty(plat) && TextUtils.isDigitsOnly(plat) ? Integer.parseInt(plat) : 0;
        return new CorpAuthEntity(value, i);
    }

    @Override
    public String toString() {
        return "CorpAuthEntity{" +
                "msg='" + msg + '\'' +
                ", plat=" + plat +
                '}';
    }
}
