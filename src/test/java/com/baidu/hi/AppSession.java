package com.baidu.hi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.logic.LoginLogic;
import com.baidu.hi.protocol.command.LoginCommand;
import com.baidu.hi.stubs.Hosts;
import com.baidu.hi.stubs.im.ImServer;

import java.util.function.BooleanSupplier;

/**
 * Tests' way into a logged-in app: the IM login through LoginLogic, as the login screens end it,
 * for an account of the IM stand-in; and waiting on the main looper for what comes back.
 */
public final class AppSession {

    private AppSession() {
    }

    /** Logs the app in as {@code account} (made on the IM stand-in if new) and waits for login_ready. */
    public static ImServer.Account login(String account, String password, String nickname) {
        ImServer.Account a = Hosts.im().addAccount(account, password, nickname);
        UserInfo2 user = new UserInfo2();
        user.account = account;
        user.password = password;
        user.uid = a.imid;
        LoginLogic.getInstance().setLoginCommand(new LoginCommand(user).addAccount().addPassword());
        LoginLogic.getInstance().login(user, 1, false);
        if (!waitFor(HiApplication::isOnline)) {
            throw new AssertionError("no login_ready for " + account);
        }
        return a;
    }

    /**
     * Lets what the app has in hand finish, then leaves the IM session; the closed connection's
     * reader ends what it was handling (an answer of this account) before another login. The main
     * looper is not run after the logout: screens a test left open are not drawn without a user.
     */
    public static void logout() {
        idle();
        LoginLogic.getInstance().logout();
        for (Thread reader : Thread.getAllStackTraces().keySet()) {
            if ("im-reader".equals(reader.getName())) {
                try {
                    reader.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Runs the main looper until {@code done} holds or ten seconds pass; says whether it held. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
