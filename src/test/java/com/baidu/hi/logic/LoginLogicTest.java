package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.AppSession;
import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The IM login over the socket: login, then login_ready, and the app is online. */
@RunWith(HiTestRunner.class)
public class LoginLogicTest {

    @After
    public void logout() {
        LoginLogic.getInstance().logout();
    }

    @Test
    public void logsInAndGetsLoginReady() {
        AppSession.login("carol", "pw", "Carol");
        assertTrue(HiApplication.isOnline());
        assertEquals(HiApplication.AppStatus.LOGIN_READY, HiApplication.getAppStatus());
    }
}
