/*
 * Makes a face-to-face member passable between Android components as a Parcelable. The parcel
 * constructor and writeToParcel must keep the same field order.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One person in a face-to-face group being formed: their uid, name and avatar.
 */
public class F2FMembersEntity implements Parcelable {

    public long uid;
    public String username;
    public String avatarMd5;

    public F2FMembersEntity() {
    }

    /**
     * Reads uid, username, avatarMd5 in exactly the order writeToParcel writes them; reordering
     * either side would shift every later field.
     */
    protected F2FMembersEntity(Parcel in) {
        uid = in.readLong();
        username = in.readString();
        avatarMd5 = in.readString();
    }

    /**
     * Android finds this static CREATOR to rebuild instances from a parcel and to allocate typed
     * arrays.
     */
    public static final Creator<F2FMembersEntity> CREATOR = new Creator<F2FMembersEntity>() {
        @Override
        public F2FMembersEntity createFromParcel(Parcel in) {
            return new F2FMembersEntity(in);
        }

        @Override
        public F2FMembersEntity[] newArray(int size) {
            return new F2FMembersEntity[size];
        }
    };

    public String getAvatarMd5() {
        return avatarMd5;
    }

    public long getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int describeContents() {
        // 0 because the parcelled fields hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(username);
        dest.writeString(avatarMd5);
    }
}
