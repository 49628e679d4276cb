/*
 * Persists a Session as five preference keys and rebuilds it later: save writes account, uid and
 * the three tokens in one edit applied in the background, and load rebuilds a Session only when
 * loginToken is present, so that key marks whether a session is stored.
 */
package com.baidu.eap.lib.internal;

import android.content.SharedPreferences;

import com.baidu.eap.lib.models.Session;

/**
 * Reads and writes a Session's fields in the session preferences.
 */
class SessionPrefs {

    static void save(SharedPreferences prefs, Session session) {
        prefs.edit()
                .putString("account", session.getAccount())
                .putLong("uid", session.getUid())
                .putString("loginToken", session.getLoginToken())
                .putString("eapToken", session.getEapToken())
                .putString("accToken", session.getAccToken())
                .apply();
    }

    /**
     * Null when nothing was saved.
     */
    static Session load(SharedPreferences prefs) {
        // Without loginToken nothing counts as saved, even if other keys are present.
        if (!prefs.contains("loginToken")) {
            return null;
        }
        Session session = new Session();
        session.setAccount(prefs.getString("account", null));
        // A uid that was never written comes back as -1.
        session.setUid(prefs.getLong("uid", -1));
        session.setLoginToken(prefs.getString("loginToken", null));
        session.setEapToken(prefs.getString("eapToken", null));
        session.setAccToken(prefs.getString("accToken", null));
        return session;
    }
}
