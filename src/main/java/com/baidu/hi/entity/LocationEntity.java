package com.baidu.hi.entity;

// CORE-DATA skeleton
public class LocationEntity {

    public String summaryText;
    public String latitude;
    public String longitude;
    public String mapImagePath;
    public String searchResult;
    public String name;
    public String address;

    public String getAddress() {
        return address;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setMapImagePath(String mapImagePath) {
        this.mapImagePath = mapImagePath;
    }

    public String getName() {
        return name;
    }

    public void setSearchResult(String searchResult) {
        this.searchResult = searchResult;
    }

    public String getSummaryText() {
        return summaryText;
    }
}
