package com.baidu.hi.entity;

import android.text.TextUtils;

import com.baidu.hi.message.richmedia.LocationMsgEngine;
import com.baidu.hi.message.richmedia.MsgEngine;

/**
 * A shared place: its name, address and coordinates, and the map picture of it.
 */
public class LocationEntity {

    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public String mapImagePath;
    public String searchResult;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setMapImagePath(String mapImagePath) {
        this.mapImagePath = mapImagePath;
    }

    public void setSearchResult(String searchResult) {
        this.searchResult = searchResult;
    }

    /** The text that stands for the message in the chat list: the place's name. */
    public String getSummaryText() {
        return name;
    }

    @Override
    public String toString() {
        return "LocationEntity{" + name + ", " + address + ", " + latitude + "," + longitude + "}";
    }

    /** The message body: one &lt;location .../&gt; element. */
    public String toXml() {
        return "<location" + attr("name", name) + attr("address", address) + attr("latitude", String.valueOf(latitude)) + attr("longitude", String.valueOf(longitude)) + attr("mapImagePath", mapImagePath) + attr("searchResult", searchResult) + "/>";
    }

    /** Reads a place back from a location message's record; an empty place for other records. */
    public static LocationEntity fromMessageRecord(MsgEngine record) {
        LocationEntity entity = new LocationEntity();
        if (record instanceof LocationMsgEngine) {
            LocationMsgEngine engine = (LocationMsgEngine) record;
            if (engine.getTitle() != null) {
                entity.name = engine.getTitle().getContent();
            }
            if (engine.getAddress() != null) {
                entity.address = engine.getAddress().getContent();
            }
            if (engine.getLocation() != null) {
                entity.latitude = engine.getLocation().getLatitude();
                entity.longitude = engine.getLocation().getLongitude();
                entity.mapImagePath = engine.getLocation().getImgUrl();
            }
        }
        return entity;
    }

    private static String attr(String name, String value) {
        return value == null ? "" : " " + name + "=\"" + TextUtils.htmlEncode(value) + "\"";
    }
}
