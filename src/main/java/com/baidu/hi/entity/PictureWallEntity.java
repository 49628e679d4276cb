package com.baidu.hi.entity;

import java.util.List;

public class PictureWallEntity {

    public String label;
    public boolean checked;
    public boolean placeholder;
    public boolean expired;
    public String realFileName;
    public boolean image;
    public boolean video;
    public String fileName;
    public long fromUser;
    public boolean fromBos;
    public boolean linksCard;
    public long uploadTime;
    public ShareMessage shareMessage;
    public List<String> urlList;
    public List<Integer> urlIndexList;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpired() {
        return expired;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isFromBos() {
        return fromBos;
    }

    public long getFromUser() {
        return fromUser;
    }

    public boolean isImage() {
        return image;
    }

    public String getLabel() {
        return label;
    }

    public boolean isLinksCard() {
        return linksCard;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public String getRealFileName() {
        return realFileName;
    }

    public ShareMessage getShareMessage() {
        return shareMessage;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public List<Integer> getUrlIndexList() {
        return urlIndexList;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public boolean isVideo() {
        return video;
    }
}
