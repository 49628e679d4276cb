package com.baidu.hi.common;

import android.content.ContentValues;

import com.baidu.hi.db.model.UserInfoModel;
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

    /**
     * Takes the changed fields of a change notice about the signed-in user.
     */
    public void updateUserInfo(UserInfoModel model) {
        UserInfo2 user = currentUser;
        UserInfo2 changed = model.getValue();
        if (user == null || changed == null || changed.imid != user.imid) {
            return;
        }
        ContentValues changes = model.getChanges();
        if (changes.containsKey("nickname")) {
            user.nickname = changed.nickname;
        }
        if (changes.containsKey("signature")) {
            user.signature = changed.signature;
        }
        if (changes.containsKey("status")) {
            user.status = changed.status;
        }
    }
}
