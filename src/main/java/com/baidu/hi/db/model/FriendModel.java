package com.baidu.hi.db.model;

import android.content.ContentValues;

import com.baidu.hi.entity.Contact2;

/**
 * A contact as a change notice delivers it: the contact and the friends columns that changed.
 */
public class FriendModel {

    private final Contact2 value;
    private final ContentValues changes = new ContentValues();

    public FriendModel(Contact2 value) {
        this.value = value;
    }

    public Contact2 getValue() {
        return value;
    }

    /** The changed columns of the contact's friends row and their new values. */
    public ContentValues getChanges() {
        return changes;
    }
}
