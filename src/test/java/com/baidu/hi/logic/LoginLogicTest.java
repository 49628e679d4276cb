package com.baidu.hi.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.hi.HiApplication;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.protocol.command.LoginCommand;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;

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
    public void logsInAndGetsLoginReady() throws Exception {
        ImServer.Account carol = Hosts.im().addAccount("carol", "pw", "Carol");
        UserInfo2 user = new UserInfo2();
        user.account = "carol";
        user.password = "pw";
        user.uid = carol.imid;
        LoginLogic.getInstance().setLoginCommand(new LoginCommand(user).addAccount().addPassword());
        LoginLogic.getInstance().login(user, 1, false);
        for (int i = 0; i < 200 && !HiApplication.isOnline(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(HiApplication.isOnline());
        assertEquals(HiApplication.AppStatus.LOGIN_READY, HiApplication.getAppStatus());
    }
}
