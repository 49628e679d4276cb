/*
 * Holds one emotion package's store and management data as public fields with accessors, and
 * passes it between Android components as a Parcelable. writeToParcel and readFromParcel must
 * handle the thirteen parceled fields in the same order and with the same types, because a Parcel
 * carries no field names. The selected flag is not among them, so a copy rebuilt through CREATOR
 * always starts unselected. toString lists the parceled fields for logging.
 */
package com.baidu.hi.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 表情商店/管理中表情类
 */
public class EmotionPackage implements Parcelable {
    public int emotionId;
    public String name;
    public int amount;
    public long size;
    public int recommended;
    public int type;
    public int order;
    public String url;
    public String description;
    public String thumbnail;
    public String price;
    public int rank;
    public int status;
    /**
     * This is UI state only. It is left out of writeToParcel and the Parcel constructor, so it is
     * lost whenever the object crosses a Parcel.
     */
    private boolean selected;//是否被用户选中

    public int getEmotionId() {
        return emotionId;
    }

    public void setEmotionId(int emotionId) {
        this.emotionId = emotionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRecommended(int recommended) {
        this.recommended = recommended;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Leaves every field at its Java default (0, null or false) for callers that fill the object
     * through the setters or the public fields.
     */
    public EmotionPackage() {

    }

    /**
     * Package-private, so only CREATOR or code in the same package rebuilds an instance from a
     * Parcel.
     */
    EmotionPackage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The Parcelable contract requires this static field: Android looks it up to unmarshal single
     * EmotionPackage instances and typed arrays of them.
     */
    public static final Parcelable.Creator<EmotionPackage> CREATOR = new Parcelable.Creator<EmotionPackage>() {
        public EmotionPackage createFromParcel(Parcel in) {
            return new EmotionPackage(in);
        }

        public EmotionPackage[] newArray(int size) {
            return new EmotionPackage[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: emotionId, name, amount, size, then
     * description before recommended. Moving or adding a field on only one side shifts every later
     * read onto the wrong bytes.
     */
    private void readFromParcel(Parcel in) {
        emotionId = in.readInt();
        name = in.readString();
        amount = in.readInt();
        size = in.readLong();
        description = in.readString();
        recommended = in.readInt();
        status = in.readInt();
        type = in.readInt();
        url = in.readString();
        thumbnail = in.readString();
        price = in.readString();
        rank = in.readInt();
        order = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(emotionId);
        dest.writeString(name);
        dest.writeInt(amount);
        dest.writeLong(size);
        dest.writeString(description);
        dest.writeInt(recommended);
        dest.writeInt(status);
        dest.writeInt(type);
        dest.writeString(url);
        dest.writeString(thumbnail);
        dest.writeString(price);
        dest.writeInt(rank);
        dest.writeInt(order);
    }

    @Override
    public String toString() {
        return "Expression[emotionID=" + emotionId + ", " +
                "name=" + name + ", amount=" + amount + ", size=" + size + ", " +
                "description=" + description + ", isRecommendation=" + recommended + ", " +
                "status=" + status + ", type=" + type + ", url=" + url + ", thumbnail=" + thumbnail + ", " +
                "price=" + price + ", rank=" + rank + ", order=" + order + "]";
    }
}
