/*
 * Parcelable record of a meeting device contact, holding a platform tag, device id, room id and
 * display name, so it can be passed between Android components. writeToParcel and the Parcel
 * constructor must handle the four fields in the same order, and Android uses CREATOR to rebuild
 * instances.
 */
package com.baidu.hi.voice.callrequest;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactsWithMeeting implements Parcelable {
    public static final Creator<ContactsWithMeeting> CREATOR = new Creator<ContactsWithMeeting>() {
        @Override
        public ContactsWithMeeting createFromParcel(Parcel in) {
            return new ContactsWithMeeting(in);
        }

        @Override
        public ContactsWithMeeting[] newArray(int size) {
            return new ContactsWithMeeting[size];
        }
    };

    /**
     * Not final because the Parcel constructor overwrites this default; objects made by the public
     * constructor always keep the default literal.
     */
    private String plat = "vhbox";
    private final long deviceId;
    private final String roomIdXp;
    private final String displayName;

    public ContactsWithMeeting(long deviceId, String roomIdXp, String displayName) {
        this.deviceId = deviceId;
        this.roomIdXp = roomIdXp;
        this.displayName = displayName;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (string, long, string,
     * string); adding or reordering a field in one place but not the other shifts every later
     * value.
     */
    ContactsWithMeeting(Parcel in) {
        plat = in.readString();
        deviceId = in.readLong();
        roomIdXp = in.readString();
        displayName = in.readString();
    }

    public String getPlat() {
        return plat;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getRoomIdXp() {
        return roomIdXp;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plat);
        dest.writeLong(deviceId);
        dest.writeString(roomIdXp);
        dest.writeString(displayName);
    }

    @Override
    public String toString() {
        return "ContactsWithMeeting{" +
                "plat='" + plat + '\'' +
                ", deviceId=" + deviceId +
                ", roomIdXp='" + roomIdXp + '\'' +
                ", displayName='" + displayName + '\'' +
                '}';
    }
}
