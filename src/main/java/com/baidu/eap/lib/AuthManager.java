package com.baidu.eap.lib;

import android.content.Intent;

import com.baidu.eap.lib.internal.AuthApi;
import com.baidu.eap.lib.internal.SessionStore;
import com.baidu.eap.lib.models.Session;
import com.baidu.eap.lib.models.Ticket;
import com.baidu.eap.lib.models.VerifyCodeInfo;
import com.baidu.eap.lib.network.NetworkService;
import com.baidu.eap.lib.network.SignatureManager;
import com.baidu.eap.lib.security.encryption.Encryptor;
import com.baidu.eap.lib.util.AuthLogger;

/**
 * Entry point of the auth library: initialized once with the app's AppInfo, it holds the API
 * client and the stored session.
 */
public class AuthManager {
    private static volatile AuthManager instance;

    private final AppInfo appInfo;
    private final AuthApi api;
    private final SessionStore sessionStore;

    private AuthManager(AppInfo appInfo) {
        this.appInfo = appInfo;
        this.api = new AuthApi(appInfo, new NetworkService(appInfo, new SignatureManager(appInfo)), new Encryptor());
        this.sessionStore = new SessionStore(appInfo);
    }

    public static synchronized void initialize(AppInfo appInfo) {
        if (instance == null) {
            instance = new AuthManager(appInfo);
        }
    }

    public static boolean isInit() {
        return instance != null;
    }

    public static AuthManager getInstance() {
        return instance;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public AuthApi getApi() {
        return api;
    }

    public Session getSession() {
        return sessionStore.getSession();
    }

    /**
     * Logs in with the ticket and keeps the session it yields; null when the server's clock could
     * not be matched.
     */
    public Session login(Ticket ticket) throws AuthException {
        Session session = api.login(ticket);
        ticket.newSession = session;
        ticket.success = session != null;
        if (session != null) {
            sessionStore.saveSession(session);
        }
        return session;
    }

    public VerifyCodeInfo fetchVerifyCode(String phone, String action, boolean risk, String countryCode) throws AuthException {
        return api.fetchVerifyCode(phone, action, risk, countryCode);
    }

    /**
     * Exchanges the app's uss for the cloud uss.
     */
    public String exchangeUss(String hiUss) throws AuthException {
        return api.fetchYunUss(hiUss);
    }

    /**
     * Forgets the session here first, then tells the server.
     */
    public void logout() throws AuthException {
        Session session = getSession();
        sessionStore.clearSession();
        api.logout(session);
    }

    /**
     * The server no longer accepts the session: it is dropped and the login screen opened with
     * the server's message.
     */
    public void logoutWithMessage(String message) {
        AuthLogger.warn("Logged out by the server: " + message);
        sessionStore.clearSession();
        Intent intent = new Intent()
                .setClassName(appInfo.getContext(), "com.baidu.hi.activities.Login")
                .putExtra("error", message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appInfo.getContext().startActivity(intent);
    }
}
