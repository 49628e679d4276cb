package com.baidu.hi.logic;

import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.net.NetworkManager;

/**
 * The easter eggs (animations that certain words in a chat set off): their list is asked for
 * after each login.
 */
public class EasterEggLogic {

    private static final EasterEggLogic instance = new EasterEggLogic();

    public static EasterEggLogic getInstance() {
        return instance;
    }

    public void load() {
        NetworkManager.getInstance().send(new BaseCommand3("user", "get_easter_egg", "1.0") {
            @Override
            protected String buildBody() {
                return null;
            }
        });
    }
}
