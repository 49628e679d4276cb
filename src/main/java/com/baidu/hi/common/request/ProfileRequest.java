package com.baidu.hi.common.request;

import com.baidu.hi.bean.command.ContactQueryCommand;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.net.NetworkManager;

import java.util.Collections;

/**
 * Asks for the signed-in user's own profile (contact:query with details); the contact logic
 * stores the answer.
 */
public class ProfileRequest {

    public static void send() {
        NetworkManager.getInstance().send(new ContactQueryCommand(
                Collections.singletonList(AccountManager.getInstance().getCurrentImid()), true));
    }
}
