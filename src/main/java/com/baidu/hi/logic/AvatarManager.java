/*
 * Sends the user's card changes and friend remark changes to the server, then copies the new value
 * into local state once the server accepts it. Both public methods build a command through
 * command(), add their params and pass it to send(). send() runs the local update only on code 200
 * and then posts the success or failure UI event. A timeout leaves local state as it was.
 */
package com.baidu.hi.logic;

import com.baidu.hi.HiApplication;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.event.PersonalDataEditTimeoutEvent;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cache.ContactCache;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.utils.UIEvent;

import java.util.Collections;
import java.util.List;

/**
 * Changes of the user's own card (user:set_info: signature, nickname or head) and of the remark
 * the user gives a friend (friend:set_remark). UI event 32 (33 on failure) answers a card change,
 * 34 (35) a remark; no answer in time posts PersonalDataEditTimeoutEvent.
 */
public class AvatarManager {

    private static final AvatarManager INSTANCE = new AvatarManager();

    public static AvatarManager getInstance() {
        return INSTANCE;
    }

    private AvatarManager() {
    }

    /** Sets one field of the user's card from info: type 1 signature, 3 nickname, 4 head (headMd5). */
    public void updatePersonalInfo(long imid, UserInfo2 info, final int type) {
        // Any type other than 1 or 3 takes the head branch: type 4, but also 0 or 2, sends headMd5
        // under "head".
        final String value = type == 1 ? info.signature : type == 3 ? info.nickname : info.headMd5;
        BaseCommand3 command = command("user", "set_info");
        command.addParam("imid", String.valueOf(imid));
        command.addParam(type == 1 ? "signature" : type == 3 ? "nickname" : "head", value);
        // The value is captured before sending, so the callback stores what was sent even if info
        // changes while the request is pending.
        send(command, 32, 33, new Runnable() {
            @Override
            public void run() {
                // With no current user, for example after logout, the server still gets the change
                // but nothing is updated locally.
                UserInfo2 user = AccountManager.getInstance().getCurrentUser();
                if (user != null) {
                    if (type == 1) {
                        user.signature = value;
                    } else if (type == 3) {
                        user.nickname = value;
                    } else {
                        user.headMd5 = value;
                    }
                }
            }
        });
    }

    /** Gives the friend the remark friend.displayName. */
    public void updateFriendRemark(long imid, final Contact2 friend) {
        BaseCommand3 command = command("friend", "set_remark");
        // uid is the caller's own imid; imid names the friend being renamed.
        command.addParam("uid", String.valueOf(imid));
        command.addParam("imid", String.valueOf(friend.imId));
        command.addParam("remark", friend.displayName);
        send(command, 34, 35, new Runnable() {
            @Override
            public void run() {
                // The cached contact is updated, not the passed friend object; if the cache lacks
                // that imid, only the server keeps the new remark.
                Contact2 contact = ContactCache.getInstance().getContact(friend.imId);
                if (contact != null) {
                    contact.displayName = friend.displayName;
                }
            }
        });
    }

    private static BaseCommand3 command(String module, String method) {
        return new BaseCommand3(module, method, "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        };
    }

    /** On code 200 runs onOk and sends okEvent, otherwise failEvent. */
    private static void send(BaseCommand3 command, final int okEvent, final int failEvent, final Runnable onOk) {
        NetworkManager.getInstance().send(command, new CommandListener() {
            @Override
            public List<String> getCommandNames() {
                return Collections.emptyList();
            }

            @Override
            public void onResponse(BaseResponse response, BaseCommand3 command) {
                if (response.code == 200) {
                    // onOk runs before the UI event is sent, so screens that react to event 32 or
                    // 34 already read the new value.
                    onOk.run();
                }
                UIEvent.getInstance().sendEvent(response.code == 200 ? okEvent : failEvent);
            }

            @Override
            public void onTimeout(BaseCommand3 command) {
                // A timeout sends neither UI event and runs no local update.
                HiApplication.getEventBus().post(new PersonalDataEditTimeoutEvent());
            }
        });
    }
}
