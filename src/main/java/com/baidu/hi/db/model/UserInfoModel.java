package com.baidu.hi.db.model;

import android.content.ContentValues;

import com.baidu.hi.entity.UserInfo2;

/**
 * The signed-in user's info as a change notice delivers it: the info and the fields that changed.
 */
public class UserInfoModel {

    private final UserInfo2 value;
    private final ContentValues changes = new ContentValues();

    public UserInfoModel(UserInfo2 value) {
        this.value = value;
    }

    public UserInfo2 getValue() {
        return value;
    }

    /** The changed fields and their new values. */
    public ContentValues getChanges() {
        return changes;
    }
}
