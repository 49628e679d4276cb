package com.baidu.hi.devicelinkage.logic;

import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a call over to the desk device (hibox) bound to the account: the device dials the given
 * accounts and numbers. Targets chosen after an NFC tap on the device are kept and, with auto
 * dial on, sent at once.
 */
public class DeviceLinkageManager {
    private static final String TAG = "DeviceLinkageManager";
    private static final DeviceLinkageManager INSTANCE = new DeviceLinkageManager();

    /** where the transfer was started (5 the contact pickers and the dial pad, 6 the call screen) */
    public static int source;

    private List<Long> imids = new ArrayList<>();
    private List<String> phoneNumbers = new ArrayList<>();

    public static DeviceLinkageManager getInstance() {
        return INSTANCE;
    }

    private DeviceLinkageManager() {
    }

    public void setImids(List<Long> imids) {
        this.imids = imids == null ? new ArrayList<Long>() : imids;
    }

    public void setPhoneNumbers(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers == null ? new ArrayList<String>() : phoneNumbers;
    }

    /** with auto dial on, the targets set so far go to the device now */
    public void setAutoDial(boolean autoDial) {
        if (autoDial) {
            transferToHibox(HiApplication.context, imids, phoneNumbers);
        }
    }

    /** the accounts among the picked entries */
    public List<Long> collectImids(List<ContactsSelectSort> sorts) {
        List<Long> ids = new ArrayList<>();
        for (ContactsSelectSort sort : sorts) {
            if (sort.getFriendId() > 0) {
                ids.add(sort.getFriendId());
            }
        }
        return ids;
    }

    /** the phone numbers among the picked entries */
    public List<String> collectPhoneNumbers(List<ContactsSelectSort> sorts) {
        List<String> numbers = new ArrayList<>();
        for (ContactsSelectSort sort : sorts) {
            if (sort.getPhoneNum() != null && !sort.getPhoneNum().isEmpty()) {
                numbers.add(sort.getPhoneNum());
            }
        }
        return numbers;
    }

    public void transferToHibox(Context context, List<Long> imids, List<String> phones) {
        LogUtil.voip(TAG, "transferToHibox source: " + source + " imids: " + imids + " phones: " + phones);
        NetworkManager.getInstance().send(new HiboxCallCommand(source, imids, phones));
        this.imids = new ArrayList<>();
        this.phoneNumbers = new ArrayList<>();
    }
}
