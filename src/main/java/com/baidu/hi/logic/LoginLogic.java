package com.baidu.hi.logic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.Login;
import com.baidu.hi.bean.command.BaseCommand3;
import com.baidu.hi.bean.command.HeartbeatCommand;
import com.baidu.hi.bean.command.ImageSrvCommand;
import com.baidu.hi.bean.command.KickOutCommand;
import com.baidu.hi.bean.command.LoginReadyCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.bean.response.LoginResponse;
import com.baidu.hi.common.AccountManager;
import com.baidu.hi.common.DeviceInfoManager;
import com.baidu.hi.entity.DeviceInfo;
import com.baidu.hi.entity.UserInfo2;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.net.CommandListener;
import com.baidu.hi.net.HybridPushManager;
import com.baidu.hi.net.NetworkManager;
import com.baidu.hi.protocol.command.LoginCommand;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.LoginOpt;
import com.baidu.hi.utils.UIEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The IM session: after the auth session the app connects to the IM server (LoginOpt), sends
 * the LoginCommand, then login_ready; once that is answered it reports success (UI event 0),
 * registers the push device (set_device), asks for the time stamps, the config and the image server, and keeps the line
 * alive with a heartbeat. A lost line is connected and logged in again until logout or a kick.
 */
public class LoginLogic implements CommandListener, NetworkManager.ConnectionListener {

    private static final String TAG = "LoginLogic";

    /** Seconds between heartbeats. */
    static final int HEARTBEAT_SECONDS = 60;

    /** First and longest wait before connecting again, in milliseconds. */
    static final long RECONNECT_MIN_MS = 1000;
    static final long RECONNECT_MAX_MS = 30000;

    static final int CONNECT_TIMEOUT_MS = 10000;

    /**
     * The singletons that take IM packets. They are registered with the dispatcher by name, so
     * that one of them missing from a build does not stop the login.
     */
    private static final String[] LISTENERS = {
            "com.baidu.hi.logic.GroupLogic",
            "com.baidu.hi.logic.GroupMemberLogic",
            "com.baidu.hi.logic.GroupQuitLogic",
            "com.baidu.hi.logic.ContactLogic",
            "com.baidu.hi.logic.MessageLogic",
            "com.baidu.hi.logic.MessageTopLogic",
            "com.baidu.hi.logic.NotificationLogic",
            "com.baidu.hi.logic.OfflineMessageLogic",
            "com.baidu.hi.logic.TimestampLogic",
            "com.baidu.hi.logic.SettingLogic",
            "com.baidu.hi.logic.SystemMessageLogic",
            "com.baidu.hi.logic.VerifyBoxLogic",
            "com.baidu.hi.logic.DynamicConfigLogic",
            "com.baidu.hi.group.card2.GroupCardManager",
            "com.baidu.hi.voice.callprotocol.CallProtocolChannel",
    };

    private static volatile LoginLogic instance;

    /**
     * Set by the first finishReceiveMsg after a login, so the post-login sync runs once per
     * session; cleared at each login.
     */
    public final AtomicBoolean receiveMsgHandled = new AtomicBoolean(false);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "im-login");
        t.setDaemon(true);
        return t;
    });

    private LoginCommand loginCommand;

    private UserInfo2 userInfo;

    /** True from login() until logout or kick-out: a lost line is then connected again. */
    private volatile boolean sessionWanted;

    private volatile boolean loggedIn;

    private long reconnectDelay = RECONNECT_MIN_MS;

    private ScheduledFuture<?> heartbeat;

    private boolean listenersRegistered;

    /** What a web page hands to the login screen: account type and what was typed. */
    public static class LoginInputData {
        private String accountType;
        private String inputType;
        private String data;
        private String countryCode;

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public String getInputType() {
            return inputType;
        }

        public void setInputType(String inputType) {
            this.inputType = inputType;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }
    }

    private LoginLogic() {
        NetworkManager.getInstance().setConnectionListener(this);
        NetworkManager.getInstance().getDispatcher().addListener(this);
        if (HiApplication.getInstance() != null) {
            HiApplication.getInstance().registerActivityLifecycleCallbacks(new ResumeWatcher());
        }
    }

    /**
     * When a screen that allows it (BaseActivity.isRestartHeartbeat) comes to the front, the
     * line is checked at once: a heartbeat goes out now, or a lost line is connected again
     * without waiting for the back-off.
     */
    private final class ResumeWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            if (!(activity instanceof BaseActivity) || !((BaseActivity) activity).isRestartHeartbeat()) {
                return;
            }
            if (loggedIn) {
                startHeartbeat();
                executor.execute(() -> NetworkManager.getInstance().send(new HeartbeatCommand(userInfo.imid), LoginLogic.this));
            } else if (sessionWanted && !NetworkManager.getInstance().isConnected()) {
                reconnectDelay = RECONNECT_MIN_MS;
                executor.execute(LoginLogic.this::connectAndLogin);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static LoginLogic getInstance() {
        if (instance == null) {
            synchronized (LoginLogic.class) {
                if (instance == null) {
                    instance = new LoginLogic();
                }
            }
        }
        return instance;
    }

    /**
     * True when the user has to sign in. With autoLogin, a saved account that may log in by
     * itself is logged in again in the background, and false is returned.
     */
    public boolean needLogin(boolean autoLogin) {
        if (loggedIn || sessionWanted) {
            return false;
        }
        UserInfo2 saved = AccountManager.getInstance().getCurrentUser();
        if (autoLogin && saved != null && saved.autoLogin) {
            if (loginCommand == null || loginCommand.getUserInfo() != saved) {
                loginCommand = new LoginCommand(saved).addAccount().addPassword().addClientVersion()
                        .addPlatform().addDeviceInfo().addNetworkType().addLanguage().addLoginToken()
                        .addTimestamp().addCapabilities().addStatus();
            }
            login(saved, saved.loginType, true);
            return false;
        }
        return true;
    }

    public void setLoginCommand(LoginCommand loginCommand) {
        this.loginCommand = loginCommand;
    }

    /**
     * Connects and sends the LoginCommand set before. loginType and auto are kept on the user.
     */
    public void login(UserInfo2 user, int loginType, boolean auto) {
        user.loginType = loginType;
        user.autoLogin = user.autoLogin || auto;
        userInfo = user;
        sessionWanted = true;
        loggedIn = false;
        receiveMsgHandled.set(false);
        reconnectDelay = RECONNECT_MIN_MS;
        registerListeners();
        executor.execute(this::connectAndLogin);
    }

    private void registerListeners() {
        if (listenersRegistered) {
            return;
        }
        listenersRegistered = true;
        for (String name : LISTENERS) {
            try {
                Object listener = Class.forName(name).getMethod("getInstance").invoke(null);
                NetworkManager.getInstance().getDispatcher().addListener((CommandListener) listener);
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                LogUtil.w(TAG, "listener " + name + " not registered: " + e);
            }
        }
    }

    private void connectAndLogin() {
        // a reconnect scheduled before the line came back leaves a logged-in line as it is
        if (!sessionWanted || loginCommand == null || (loggedIn && NetworkManager.getInstance().isConnected())) {
            return;
        }
        ConversationStatusUpdateLogic.getInstance().startTunnelConnect();
        HiApplication.setAppStatus(HiApplication.AppStatus.CONNECTING);
        try {
            NetworkManager.getInstance().connect(LoginOpt.getHost(), LoginOpt.getPort(), CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            LogUtil.w(TAG, "connect to " + LoginOpt.getHost() + ":" + LoginOpt.getPort() + " failed: " + e);
            HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
            scheduleReconnect();
            return;
        }
        HiApplication.setAppStatus(HiApplication.AppStatus.LOGGING_IN);
        NetworkManager.getInstance().send(loginCommand, this);
    }

    private void scheduleReconnect() {
        if (!sessionWanted) {
            return;
        }
        long delay = reconnectDelay;
        reconnectDelay = Math.min(reconnectDelay * 2, RECONNECT_MAX_MS);
        executor.schedule(this::connectAndLogin, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onConnectionLost() {
        LogUtil.w(TAG, "connection lost");
        boolean wasLoggedIn = loggedIn;
        loggedIn = false;
        stopHeartbeat();
        HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
        if (wasLoggedIn) {
            reconnectDelay = RECONNECT_MIN_MS;
        }
        scheduleReconnect();
    }

    @Override
    public List<String> getCommandNames() {
        List<String> names = new ArrayList<>();
        names.add(KickOutCommand.getNotifyKey());
        return names;
    }

    @Override
    public void onResponse(BaseResponse response, BaseCommand3 command) {
        if (command instanceof LoginCommand) {
            onLoginAnswer(response);
        } else if (command instanceof LoginReadyCommand) {
            onLoginReadyAnswer(response);
        } else if (command instanceof HeartbeatCommand) {
            LogUtil.d(TAG, "heartbeat answered");
        } else if (command instanceof KickOutCommand) {
            LogUtil.i(TAG, "kick_out answered " + response.code);
            if (response.code == 200) {
                DeviceInfoManager.getInstance().remove(((KickOutCommand) command).device);
            }
        } else if ((response.type + ":" + response.command).equals(KickOutCommand.getNotifyKey())) {
            onKickedOut(response);
        }
    }

    @Override
    public void onTimeout(BaseCommand3 command) {
        if (command instanceof HeartbeatCommand || command instanceof LoginCommand
                || command instanceof LoginReadyCommand) {
            // No answer: the line is dead even if the socket has not noticed yet.
            LogUtil.w(TAG, "no answer to " + command);
            if (sessionWanted && NetworkManager.getInstance().isConnected()) {
                NetworkManager.getInstance().disconnect();
                onConnectionLost();
            }
        }
    }

    private void onLoginAnswer(BaseResponse response) {
        if (response.code != 200) {
            loginFailed(response.code, response.getString("error_msg"));
            return;
        }
        long imid = response.getLong("imid");
        if (imid > 0) {
            userInfo.imid = imid;
        }
        LoginResponse login = (LoginResponse) response;
        userInfo.nickname = login.nickname;
        userInfo.signature = login.signature;
        userInfo.status = login.status;
        userInfo.setCorpId(login.corpId);
        AccountManager.getInstance().setCurrentUser(userInfo);
        HiApplication.setAppStatus(HiApplication.AppStatus.CONNECTED);
        NetworkManager.getInstance().send(new LoginReadyCommand(true), this);
    }

    private void onLoginReadyAnswer(BaseResponse response) {
        if (response.code != 200) {
            loginFailed(response.code, response.getString("error_msg"));
            return;
        }
        loggedIn = true;
        reconnectDelay = RECONNECT_MIN_MS;
        HiApplication.setAppStatus(HiApplication.AppStatus.LOGIN_READY);
        ConversationStatusUpdateLogic.getInstance().endTunnelConnect(true);
        UIEvent.getInstance().sendEvent(0);
        afterLogin(System.currentTimeMillis());
        startHeartbeat();
    }

    /** The requests that follow every login; logId ties their log lines together. */
    private void afterLogin(long logId) {
        HybridPushManager.getInstance().onLoginSuccess(HiApplication.context);
        ConversationStatusUpdateLogic.getInstance().beginReceiveMsg();
        OfflineMessageLogic.getInstance().fetchOfflineMessages(logId);
        TimestampLogic.getInstance().requestTimestamp();
        DynamicConfigLogic.getInstance().requestConfig(logId);
        // The image server's address goes to the manager that talks to it, made now if it is not yet.
        NetworkManager.getInstance().send(new ImageSrvCommand(userInfo.imid, true, null, null), ImageCacheManager.getInstance());
    }

    private void loginFailed(int code, String message) {
        LogUtil.w(TAG, "login failed " + code + " " + message);
        sessionWanted = false;
        loggedIn = false;
        NetworkManager.getInstance().disconnect();
        HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
        ConversationStatusUpdateLogic.getInstance().endTunnelConnect(false);
        UIEvent.getInstance().sendToHandlers(1, code, 0, message, null);
    }

    private synchronized void startHeartbeat() {
        stopHeartbeat();
        heartbeat = executor.scheduleWithFixedDelay(() -> {
            if (loggedIn) {
                NetworkManager.getInstance().send(new HeartbeatCommand(userInfo.imid), this);
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    private synchronized void stopHeartbeat() {
        if (heartbeat != null) {
            heartbeat.cancel(false);
            heartbeat = null;
        }
    }

    /** Forces another device of this account off line. */
    public void kickOut(DeviceInfo device) {
        NetworkManager.getInstance().send(new KickOutCommand(AccountManager.getInstance().getCurrentImid(),
                String.valueOf(device.platform), device.device), this);
    }

    /**
     * Another device took this account over: the session ends here without a reconnect, and the
     * login screen opens with the kick-out message (UI event 8 tells a login screen already open).
     */
    private void onKickedOut(BaseResponse notify) {
        LogUtil.w(TAG, "kicked out by " + notify.getString("device"));
        endSession();
        UIEvent.getInstance().sendEvent(8);
        HiApplication.context.startActivity(new Intent(HiApplication.context, Login.class)
                .putExtra("multipeer_kickout", HiApplication.context.getString(R.string.dialog_msg_kickout))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** Leaves the IM session on purpose. */
    public void logout() {
        endSession();
        AccountManager.getInstance().setCurrentUser(null);
    }

    private void endSession() {
        sessionWanted = false;
        loggedIn = false;
        stopHeartbeat();
        NetworkManager.getInstance().disconnect();
        HiApplication.setAppStatus(HiApplication.AppStatus.OFFLINE);
    }
}
