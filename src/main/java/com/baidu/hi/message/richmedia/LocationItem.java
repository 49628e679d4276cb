/*
 * Location item: after the base reads the id, parse reads latitude and longitude as doubles and
 * the map image URL and the open URL as strings, which the getters expose.
 */
package com.baidu.hi.message.richmedia;

import org.xmlpull.v1.XmlPullParser;

/**
 * 位置信息.
 */

public class LocationItem extends BaseItem {
    private double latitude;  //纬度.
    private double longitude; //经度.
    private String imgUrl;    //地图url.
    private String locationUrl; //点击多媒体的打开url.

    LocationItem(){

    }

    LocationItem(String id){
        super(id);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getLocationUrl() {
        return locationUrl;
    }

    @Override
    public BaseItem parse(XmlPullParser parser) {
        if (super.parse(parser) == null) {
            return null;
        }

        // Both coordinates must be present and numeric, because Double.parseDouble throws on null
        // or non-numeric text; for example, "39.9" parses and "" throws.
        latitude = Double.parseDouble(parser.getAttributeValue(null, "latitude"));
        longitude = Double.parseDouble(parser.getAttributeValue(null, "longitude"));
        imgUrl = parser.getAttributeValue(null, "img_url");
        locationUrl = parser.getAttributeValue(null, "location_url");

        return this;
    }
}
