package com.baidu.hi.devicelinkage.logic;

import android.content.Context;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.eapp.logic.EappConfig;
import com.baidu.hi.eapp.logic.EappManager;
import com.baidu.hi.logic.DialogManager;
import com.baidu.hi.entity.ContactsSelectSort;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voice.call.InCallPresenter;

import java.util.ArrayList;
import java.util.Collections;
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

    /**
     * A profile's call button: a call from this phone, or, when the desk device is offered (as in
     * the contact picker), the choice between this phone and the desk device.
     */
    public void linkageCall(final long imid, final Context context) {
        if (!EappManager.getInstance().isEappEnabled() || !EappConfig.getInstance().isModuleEnabled("contact_selector_bottom")) {
            InCallPresenter.getInstance().createDoubleCallByImid(imid, 0);
            return;
        }
        DialogManager.getInstance().showListDialog(context, context.getString(R.string.voice_call_list_title),
                context.getResources().getStringArray(R.array.voice_call_list), (parent, view, position, id) -> {
                    if (position == 0) {
                        InCallPresenter.getInstance().createDoubleCallByImid(imid, 0);
                    } else if (position == 1) {
                        source = 5;
                        transferToHibox(context, Collections.singletonList(imid), null);
                    }
                });
    }

    public void transferToHibox(Context context, List<Long> imids, List<String> phones) {
        LogUtil.voip(TAG, "transferToHibox source: " + source + " imids: " + imids + " phones: " + phones);
        NetworkManager.getInstance().send(new HiboxCallCommand(source, imids, phones));
        this.imids = new ArrayList<>();
        this.phoneNumbers = new ArrayList<>();
    }
}
