/*
 * Finds which SIM slot holds the SIM that a stored identifier was made from. The identifier is
 * rebuilt for each active SIM from its ICCID, the current user's account and that user's seed, and
 * compared with the given one. getSimSlotIndex returns -2 when there is no user, the identifier is
 * empty, nothing matches or an exception is thrown. It returns -1 when API 22+ reports no active
 * SIMs, and otherwise the matching slot; below API 22 the one SIM serial can only map to slot 0.
 * getUuid only delegates generation and shares no state with it.
 */
package com.baidu.hi.logic;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.UuidUtil;

import java.util.List;

public class SimLogic {
    //单例模式实现对象，保证是同一个
    private static volatile SimLogic instance;

    //执行私有化构造方法，防止别人调用
    private SimLogic() {
    }

    //单例模式重要方法
    public static SimLogic getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first check skip the lock
        // once set, and the second check inside the lock keeps two racing threads from creating
        // two instances.
        if (instance == null) {
            synchronized (SimLogic.class) {
                if (instance == null){
                    instance = new SimLogic();
                }
            }
        }
        return instance;
    }

    public String getUuid(Context context, String imei, String iccd) {
        return UuidUtil.generateUuid(context, imei, iccd);
    }

    /**
     * Without a logged-in user no identifier can be rebuilt, because the account and seed come
     * from that user.
     */
    public int getSimSlotIndex(String uuid) {
        int slotIndex = -2;
        UserInfo2 userInfo = AccountManager.getInstance().getCurrentUser();
        if (userInfo == null || TextUtils.isEmpty(uuid)) {
            return slotIndex;
        }
        try {
            // SubscriptionManager and per-subscription ICCIDs exist only from API 22, so older
            // devices fall back to the single SIM serial from TelephonyManager.
            if (android.os.Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) HiApplication.getInstance().getSystemService(
                        Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if(subscriptionManager != null) {
                    List<SubscriptionInfo> subscriptionInfoList =  subscriptionManager.getActiveSubscriptionInfoList();
                    // A null or empty list yields -1, which callers can tell apart from the -2 "no
                    // match" result.
                    if(subscriptionInfoList != null && !subscriptionInfoList.isEmpty()){
                        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                            if (subscriptionInfo != null) {
                                // The same SIM yields a different identifier for another account
                                // or seed, so only a SIM matched under the current user is found.
                                String currentUuid = UuidUtil.generateSimUuid(HiApplication.context,
                                        subscriptionInfo.getIccId(), userInfo.account, userInfo.getUuidSeed());
                                if (uuid.equals(currentUuid)) {
                                    return subscriptionInfo.getSimSlotIndex();
                                }
                            }
                        }
                    }else{
                        return -1;
                    }
                }else{
                    return -2;
                }
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) HiApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                // Without a TelephonyManager the string "0" stands in for the serial, which then
                // only matches an identifier built from "0" with the same user.
                String simSerialNumber = (null == telephonyManager ? "0" : telephonyManager.getSimSerialNumber());
                String currentUuid = UuidUtil.generateSimUuid(HiApplication.context,
                        simSerialNumber, userInfo.account, userInfo.getUuidSeed());
                return uuid.equals(currentUuid) ? 0 : -2;
            }
        } catch (Exception e) {
            // Any exception, such as one from a missing phone-state permission, is logged and
            // turned into -2.
            LogUtil.e("UuidLogic", "sim error-->" + e.getMessage());
            return slotIndex;
        }
        // Reached when the loop finds no match or when a null SubscriptionManager branch ends
        // without returning.
        return slotIndex;
    }
}
