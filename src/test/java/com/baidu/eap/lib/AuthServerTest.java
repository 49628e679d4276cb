package com.baidu.eap.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.baidu.eap.lib.internal.AuthApi;
import com.baidu.eap.lib.models.CaptchaInfo;
import com.baidu.eap.lib.models.CountryInfo;
import com.baidu.eap.lib.models.LoginResultExtras;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.models.VerifyCodeInfo;
import com.baidu.eap.lib.network.NetworkService;
import com.baidu.eap.lib.network.SignatureManager;
import com.baidu.eap.lib.requests.ThirdLoginRequest;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.hi.stubs.auth.AuthServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * The auth library against the auth server stand-in: SMS login, password login and its errors,
 * the captcha, password reset, country list, third-party login, uss exchange and logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthServerTest {
    private static final String PHONE = "13800000001";
    private static final String[] KEYS = {"eap.cipher.key", "eap.sign.key"};
    private static final String[] savedKeys = new String[KEYS.length];
    private static AuthServer server;
    private AuthApi api;

    /** The app and the server read the keys from the same settings; other tests get theirs back. */
    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 0; i < KEYS.length; i++) {
            savedKeys[i] = System.getProperty(KEYS[i]);
            System.setProperty(KEYS[i], "test-" + KEYS[i]);
        }
        server = new AuthServer(0).start();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        for (int i = 0; i < KEYS.length; i++) {
            if (savedKeys[i] == null) {
                System.clearProperty(KEYS[i]);
            } else {
                System.setProperty(KEYS[i], savedKeys[i]);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        if (server.getAccount(PHONE) == null) {
            server.addAccount(PHONE, "86", "alice", "Secret1");
        }
        server.getAccount(PHONE).password = "Secret1";
        AuthManager.initialize(new AppInfo.Builder("test-app-key", RuntimeEnvironment.getApplication())
                .setHost(server.getBaseUrl() + "/eap-cas-person")
                .setLocale(Locale.ENGLISH)
                .setTimeout(5000)
                .setAppId("2")
                .build());
        api = AuthManager.getInstance().getApi();
    }

    @After
    public void tearDown() throws Exception {
        // A new application per test: the next one initializes the manager again.
        Field instance = AuthManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Session smsLogin(String phone, LoginResultExtras extras) throws AuthException {
        VerifyCodeInfo info = AuthManager.getInstance().fetchVerifyCode(phone, "login", true, "86");
        Ticket ticket = new Ticket(phone, server.lastSmsCode(phone), extras);
        ticket.loginType = 261;
        ticket.countryCode = "86";
        ticket.smsToken = info.getTokenAfterFetch();
        return AuthManager.getInstance().login(ticket);
    }

    private Session passwordLogin(String phone, String password, CaptchaInfo captcha, String answer) throws AuthException {
        Ticket ticket = new Ticket(phone, password, new LoginResultExtras());
        ticket.loginType = 262;
        ticket.countryCode = "86";
        if (captcha != null) {
            ticket.vcodeKey = captcha.getVcodeKey();
            ticket.verifyCode = answer;
        }
        return AuthManager.getInstance().login(ticket);
    }

    private interface AuthCall {
        void run() throws AuthException;
    }

    private static int refusal(AuthCall call) {
        try {
            call.run();
        } catch (AuthException e) {
            return e.getCode();
        }
        fail("no AuthException");
        return 0;
    }

    @Test
    public void smsLoginGivesSession() throws Exception {
        LoginResultExtras extras = new LoginResultExtras();
        Session session = smsLogin(PHONE, extras);
        assertEquals("alice", session.getAccount());
        assertEquals("0", extras.getStatus());
        assertEquals(session.getEapToken(), AuthManager.getInstance().getSession().getEapToken());
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        VerifyCodeInfo info = AuthManager.getInstance().fetchVerifyCode(PHONE, "login", false, "86");
        String wrong = server.lastSmsCode(PHONE).equals("000000") ? "111111" : "000000";
        Ticket ticket = new Ticket(PHONE, wrong, new LoginResultExtras());
        ticket.loginType = 261;
        ticket.smsToken = info.getTokenAfterFetch();
        assertEquals(460, refusal(() -> AuthManager.getInstance().login(ticket)));
    }

    @Test
    public void newPhoneRegistersAndSetsPassword() throws Exception {
        LoginResultExtras extras = new LoginResultExtras();
        smsLogin("13900000099", extras);
        assertEquals("1", extras.getStatus());
        assertEquals(458, refusal(() -> passwordLogin("13900000099", "x", null, null)));
        // AuthApi.resetPassword passes its first argument on as the token, its second as the password.
        assertTrue(api.resetPassword(extras.getSetPwdToken(), "First1", null, null));
        assertNotNull(passwordLogin("13900000099", "First1", null, null));
    }

    @Test
    public void passwordLoginAndWrongPasswordThenCaptcha() throws Exception {
        assertNotNull(passwordLogin(PHONE, "Secret1", null, null));
        assertEquals(405, refusal(() -> passwordLogin(PHONE, "wrong", null, null)));
        assertEquals(405, refusal(() -> passwordLogin(PHONE, "wrong", null, null)));
        assertEquals(426, refusal(() -> passwordLogin(PHONE, "Secret1", null, null)));
        CaptchaInfo captcha = api.fetchCaptchaInfo();
        assertTrue(captcha.getImageUrl().startsWith(server.getBaseUrl()));
        assertEquals(427, refusal(() -> passwordLogin(PHONE, "Secret1", captcha, "????")));
        CaptchaInfo second = api.fetchCaptchaInfo();
        assertNotNull(passwordLogin(PHONE, "Secret1", second, server.lastCaptchaAnswer()));
    }

    @Test
    public void smsCodeAsksForCaptchaWhenTheAccountNeedsOne() throws Exception {
        server.getAccount(PHONE).captchaForSms = true;
        try {
            assertEquals(426, refusal(() -> AuthManager.getInstance().fetchVerifyCode(PHONE, "login", true, "86")));
            CaptchaInfo captcha = api.fetchCaptchaInfo();
            assertTrue(api.checkCaptcha(captcha.getVcodeKey(), server.lastCaptchaAnswer(), "login"));
            assertNotNull(AuthManager.getInstance().fetchVerifyCode(PHONE, "login", true, "86").getTokenAfterFetch());
        } finally {
            server.getAccount(PHONE).captchaForSms = false;
        }
    }

    @Test
    public void forgottenPasswordIsResetBySms() throws Exception {
        VerifyCodeInfo fetched = api.forgetPassword(PHONE, "86");
        VerifyCodeInfo checked = api.checkVerifyCode(PHONE, "resetpassword", fetched.getTokenAfterFetch(),
                server.lastSmsCode(PHONE), "86");
        assertTrue(api.resetPasswordBySms(PHONE, "86", "Changed1", checked.getTokenAfterCheck()));
        assertEquals(405, refusal(() -> passwordLogin(PHONE, "Secret1", null, null)));
        assertNotNull(passwordLogin(PHONE, "Changed1", null, null));
        assertEquals(458, refusal(() -> api.forgetPassword("13700000000", "86")));
    }

    @Test
    public void passwordIsChangedWithTheOldOne() throws Exception {
        passwordLogin(PHONE, "Secret1", null, null);
        assertEquals(405, refusal(() -> api.checkOldPassword("nope")));
        String token = api.checkOldPassword("Secret1");
        assertTrue(api.resetPassword(token, "Other2", null, null));
        assertNotNull(passwordLogin(PHONE, "Other2", null, null));
    }

    @Test
    public void countryList() throws Exception {
        List<CountryInfo> list = api.getCountryList();
        assertEquals(86, list.get(0).code);
        assertEquals("China", list.get(0).nameEn);
    }

    @Test
    public void thirdPartyLoginIsSignedAndEncrypted() throws Exception {
        Session first = passwordLogin(PHONE, "Secret1", null, null);
        AppInfo appInfo = AuthManager.getInstance().getAppInfo();
        ThirdLoginRequest.Response response = new NetworkService(appInfo, new SignatureManager(appInfo)).execute(
                new ThirdLoginRequest(appInfo, IEAPSessionManager.ThirdPartyTokenType.EAP_LOGIN_TOKEN,
                        first.getLoginToken(), new Encryptor()));
        assertTrue(response.isSuccess());
        assertEquals("alice", response.account);
    }

    @Test
    public void ussExchangeAndLogout() throws Exception {
        smsLogin(PHONE, new LoginResultExtras());
        assertFalse(AuthManager.getInstance().exchangeUss("hi-uss").isEmpty());
        AuthManager.getInstance().logout();
        assertNull(AuthManager.getInstance().getSession());
    }
}
