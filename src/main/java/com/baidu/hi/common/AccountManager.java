package com.baidu.hi.common;

import com.baidu.hi.entity.UserInfo2;

/**
 * The signed-in account. Holds the current user from login to logout; the getters answer 0 or
 * null while nobody is signed in.
 */
public class AccountManager {

    private static final AccountManager instance = new AccountManager();
    private volatile UserInfo2 currentUser;

    public static AccountManager getInstance() {
        return instance;
    }

    public UserInfo2 getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserInfo2 user) {
        currentUser = user;
    }

    public boolean isLogin() {
        return currentUser != null;
    }

    /**
     * The IM id of the signed-in user, 0 when there is none.
     */
    public long getCurrentImid() {
        UserInfo2 user = currentUser;
        return user != null ? user.imid : 0L;
    }

    /**
     * The account name of the signed-in user; it also keys the user's own databases.
     */
    public String getAccount() {
        UserInfo2 user = currentUser;
        return user != null ? user.account : null;
    }

    public String getCurrentDisplayName() {
        UserInfo2 user = currentUser;
        return user != null ? user.getDisplayName() : null;
    }

    public long getCorpId() {
        UserInfo2 user = currentUser;
        return user != null ? user.getCorpId() : 0L;
    }

    /**
     * 0 plays voice through the earpiece, 1 through the speaker.
     */
    public int getAudioOutputMode() {
        return PreferenceUtil.getInt("audio_output_mode_" + getCurrentImid(), 0);
    }
}
