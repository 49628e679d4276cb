/*
 * Each test logs in with the phone-and-password account held by the stub auth host, using an
 * AuthManager set up fresh before the test and cleared after it, and then drives one library call
 * directly.
 */
package com.baidu.eap.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.eap.lib.models.LoginResultExtras;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.network.NetworkService;
import com.baidu.eap.lib.network.SignatureManager;
import com.baidu.eap.lib.requests.ThirdLoginRequest;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.hi.HiTestRunner;
import com.baidu.hi.stubs.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The parts of the auth library no login screen reaches (LoginScreensTest runs the rest through
 * the screens): the signed and encrypted third-party login, the uss exchange and the logout.
 */
@RunWith(HiTestRunner.class)
@Config(application = Application.class)
public class AuthServerTest {
    private static final String PHONE = "13800000590";

    @Before
    public void setUp() {
        // The stub host keeps its accounts across tests, so the account is added only once. The
        // "86" country code and the "auth_lib" name given here are what the login and the
        // third-party check expect.
        if (Hosts.auth().getAccount(PHONE) == null) {
            Hosts.auth().addAccount(PHONE, "86", "auth_lib", "Secret1");
        }
        // The host is the stub server's base URL plus the service path, so every library request
        // goes to the stub.
        AuthManager.initialize(new AppInfo.Builder("test-app-key", RuntimeEnvironment.getApplication())
                .setHost(Hosts.auth().getBaseUrl() + "/eap-cas-person")
                .setLocale(Locale.ENGLISH)
                .setTimeout(5000)
                .setAppId("2")
                .build());
    }

    @After
    public void tearDown() throws Exception {
        // A new application per test: the next one initializes the manager again.
        Field instance = AuthManager.class.getDeclaredField("instance");
        // setAccessible lets the test write the field whatever its access; the null target works
        // because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Session passwordLogin() throws AuthException {
        Ticket ticket = new Ticket(PHONE, "Secret1", new LoginResultExtras());
        // 262 is the login type LoginPresenter uses for the phone-and-password login, so this
        // builds the same kind of ticket.
        ticket.loginType = 262;
        ticket.countryCode = "86";
        return AuthManager.getInstance().login(ticket);
    }

    @Test
    public void thirdPartyLoginIsSignedAndEncrypted() throws Exception {
        Session first = passwordLogin();
        AppInfo appInfo = AuthManager.getInstance().getAppInfo();
        // Builds the network service and signer directly from the manager's app info and sends the
        // login token from the password login. A success naming the account from setUp shows the
        // stub accepted the request and found that account.
        ThirdLoginRequest.Response response = new NetworkService(appInfo, new SignatureManager(appInfo)).execute(
                new ThirdLoginRequest(appInfo, IEAPSessionManager.ThirdPartyTokenType.EAP_LOGIN_TOKEN,
                        first.getLoginToken(), new Encryptor()));
        assertTrue(response.isSuccess());
        assertEquals("auth_lib", response.account);
    }

    @Test
    public void ussExchangeAndLogout() throws Exception {
        Session session = passwordLogin();
        // The uss is exchanged for the login token of a fresh password login; this checks only
        // that the returned string is non-empty.
        assertFalse(AuthManager.getInstance().exchangeUss(session.getLoginToken()).isEmpty());
        AuthManager.getInstance().logout();
        assertNull(AuthManager.getInstance().getSession());
    }
}
