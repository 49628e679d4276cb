/*
 * Keeps the current Session in memory and mirrors it, through SessionPrefs, in a private
 * SharedPreferences file named per app id. Every method is synchronized on the store, so saving,
 * lazy loading and clearing don't interleave.
 */
package com.baidu.eap.lib.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.baidu.eap.lib.AppInfo;
import com.baidu.eap.lib.models.Session;

public class SessionStore extends ContextWrapper {
    private final AppInfo config;

    public SessionStore(AppInfo config) {
        super(config.getContext());
        this.config = config;
    }

    private synchronized SharedPreferences getSharedPreferences() {
        // The app id in the file name keeps the sessions of different app ids apart.
        return super.getSharedPreferences(".hi.session." + config.getAppId(), Context.MODE_PRIVATE);
    }


    public synchronized void saveSession(@Nullable Session session) {
        this.session = session;
        if (session != null) {
            SessionPrefs.save(getSharedPreferences(), session);
        } else {
            getSharedPreferences().edit().clear().apply();
        }
    }

    private Session session;

    @Nullable
    public synchronized Session getSession() {
        // Loads from storage only while nothing is cached, and caches the stored session only if
        // it is available. Otherwise the field stays null, null is returned, and the stored
        // session is read again on the next call.
        if (session == null) {
            Session session = SessionPrefs.load(getSharedPreferences());
            if (session != null && session.isAvailable()) {
                this.session = session;
            }
        }
        return session;
    }

    public synchronized boolean hasValidSession() {
        Session session = getSession();
        // Rechecks availability because saveSession caches whatever it is given, even an
        // unavailable session.
        return session != null && session.isAvailable();
    }


    public synchronized void clearSession() {
        getSession();
        saveSession(null);
    }

}
