package com.baidu.hi.entity;

// CORE-DATA skeleton
public class ShareContent {

    public ContentType contentType;
    public String title;
    public String account;
    public byte[] iconData;
    public byte[] iconBytes;
    public String iconUrl;
    public String headName;
    public String platform;
    public String host;
    public String avatarUrl;
    public String avatarKey;
    public String content;
    public String picName;
    public byte[] picBytes;
    public String headUrl;
    public String imageName;
    public long friendId;
    public String firstPart;
    public String secondPart;
    public String url;
    public String source;
    public String contentId;
    public String avatarPart1;
    public String avatarPart2;
    public String linkUrl;
    public String displayText;
    public String userName;
    public boolean vcard;
    public String digest;
    public String param;
    public String note;
    public String sourceFrom;
    public String displayName;
    public String fromPage;
    public String from;
    public String imageUrl;
    public int imageWidth;
    public int imageHeight;

    public String getAccount() {
        return account;
    }

    public void setAvatarKey(String avatarKey) {
        this.avatarKey = avatarKey;
    }

    public void setAvatarPart1(String avatarPart1) {
        this.avatarPart1 = avatarPart1;
    }

    public void setAvatarPart2(String avatarPart2) {
        this.avatarPart2 = avatarPart2;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setFirstPart(String firstPart) {
        this.firstPart = firstPart;
    }

    public long getFriendId() {
        return friendId;
    }

    public String getHeadName() {
        return headName;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public byte[] getIconBytes() {
        return iconBytes;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageName() {
        return imageName;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public byte[] getPicBytes() {
        return picBytes;
    }

    public String getPicName() {
        return picName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSecondPart(String secondPart) {
        this.secondPart = secondPart;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isVcard() {
        return vcard;
    }
}
