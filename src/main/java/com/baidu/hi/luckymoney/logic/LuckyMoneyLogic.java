package com.baidu.hi.luckymoney.logic;

import android.text.TextUtils;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.luckymoney.channel.LuckyMoneyChannelMessage;
import com.baidu.hi.net.NetworkManager;

/**
 * Lucky money (red packets): the names shown in their notices, and after each login the server
 * is asked for those sent or taken while off line.
 */
public class LuckyMoneyLogic {

    private static final LuckyMoneyLogic instance = new LuckyMoneyLogic();

    public static LuckyMoneyLogic getInstance() {
        return instance;
    }

    /** The name the contact list shows for uid; the given name when the contact is unknown. */
    public String getDisplayName(String name, long uid) {
        Contact2 contact = ContactManager3.getInstance().getContact(uid);
        if (contact != null && !TextUtils.isEmpty(contact.getShownName())) {
            return contact.getShownName();
        }
        return name == null ? "" : name;
    }

    /** The names of the one who opened the lucky money and of the one it was for. */
    public String[] getNickNames(LuckyMoneyChannelMessage message) {
        return new String[]{getDisplayName("", message.getOpenerUid()), getDisplayName("", message.getReceiverUid())};
    }

    public void sync(long lts) {
        NetworkManager.getInstance().send(new BaseCommand3("luckymoney", "sync", "1.0") {
            {
                addParam("timestamp", String.valueOf(lts));
            }

            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
