package com.baidu.hi;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.entity.AssistantSetting;
import com.baidu.hi.utils.ImageLoader;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Locale;

/**
 * The application: holds the app context, the one event bus, the main-thread handler, the
 * connection status and the language the UI runs in.
 */
public class HiApplication extends Application {

    /**
     * Where the IM session stands. OFFLINE until the socket is up, LOGIN_READY once the server has
     * accepted the login.
     */
    public enum AppStatus {
        OFFLINE, CONNECTING, CONNECTED, LOGGING_IN, LOGIN_READY
    }

    public static Context context;
    /**
     * The assistant/sound settings loaded by the settings pages, null until one of them loads it.
     */
    public static AssistantSetting assistantSetting;

    private static HiApplication instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Delivers every event on the main thread, whichever thread posts it.
     */
    private static final Bus eventBus = new Bus(ThreadEnforcer.ANY) {
        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        post(event);
                    }
                });
            }
        }
    };
    private static volatile AppStatus appStatus = AppStatus.OFFLINE;
    private static Locale appLocale = Locale.getDefault();

    public static HiApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        applyLanguage();
        // Fresco must be up before any layout with an image view is inflated.
        ImageLoader.getInstance();
    }

    public static Bus getEventBus() {
        return eventBus;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Runs at once on the main thread, otherwise queues on it.
     */
    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static AppStatus getAppStatus() {
        return appStatus;
    }

    public static void setAppStatus(AppStatus status) {
        appStatus = status;
    }

    /**
     * Logged in and accepted by the IM server.
     */
    public static boolean isOnline() {
        return appStatus == AppStatus.LOGIN_READY;
    }

    /**
     * The socket to the IM server is up, whether or not the login is through.
     */
    public static boolean isSocketConnected() {
        return appStatus != AppStatus.OFFLINE && appStatus != AppStatus.CONNECTING;
    }

    /**
     * The application object exists and a session has been set up once, so cookies can be sent.
     */
    public static boolean isAppReady() {
        return instance != null && appStatus != AppStatus.OFFLINE;
    }

    /**
     * The hisign request signature is sent with the app's own requests while logged in.
     */
    public static boolean isHiSignEnabled() {
        return isOnline();
    }

    /**
     * The product variant, from the setting "hi.appid" ("2" is the build this tree makes).
     */
    public String getAppId() {
        return System.getProperty("hi.appid", "2");
    }

    public boolean isAppId(String appId) {
        return getAppId().equals(appId);
    }

    public static Locale getAppLocale() {
        return appLocale;
    }

    public static boolean isLocaleChanged(Locale locale) {
        return !appLocale.equals(locale);
    }

    public static boolean isChinese() {
        return "zh".equals(appLocale.getLanguage());
    }

    /**
     * Puts the language chosen in settings (0 follows the system, 1 Chinese, 2 English) into the
     * app's resources.
     */
    @SuppressWarnings("deprecation")
    public static void applyLanguage() {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        switch (PreferenceUtil.getMultiLanguageIndex()) {
            case 1:
                appLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                appLocale = Locale.ENGLISH;
                break;
            default:
                appLocale = Resources.getSystem().getConfiguration().locale;
                break;
        }
        config.locale = appLocale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
