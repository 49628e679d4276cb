package com.baidu.hi.entity;

import java.util.List;

// CORE-DATA skeleton
public class ShareMessage {

    public ContentType contentType;
    public String imageUrl;
    public String imageSuffix;
    public String fileBaseName;
    public String fileExtension;
    public String typeLabel;
    public boolean shareOut;
    public boolean internalShare;
    public String sourcePackage;
    public String content;
    public String apiKey;
    public boolean vCard;
    public long publicId;
    public String publicName;
    public String title;
    public String summary;
    public String thumbPath;
    public byte[] thumbData;
    public String thumbUrl;
    public String appName;
    public String appIcon;
    public String link;
    public String description;
    public String localImagePath;
    public long appId;
    public String imageName;
    public String linkUrl;
    public byte[] thumbBytes;
    public String imageDir;
    public boolean forwardable;
    public boolean nameCard;
    public String displayText;
    public String shareHint;
    public String note;
    public int imageState;
    public List<String> imageFileNames;
    public List<String> filePaths;
    public String source;
    public byte[] imageData;
    public String imagePath;
    public String imageSign;
    public String imageUris;
    public String fileUris;
    public String imageExt;
    public String sendDelay;
    public String md5;
    public int width;
    public int height;
    public String uploadFileName;
    public String fileExt;

    public String getApiKey() {
        return apiKey;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public long getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getContent() {
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayText() {
        return displayText;
    }

    public String getFileBaseName() {
        return fileBaseName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public boolean isForwardable() {
        return forwardable;
    }

    public String getImageDir() {
        return imageDir;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageSuffix() {
        return imageSuffix;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isInternalShare() {
        return internalShare;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLocalImagePath() {
        return localImagePath;
    }

    public boolean isNameCard() {
        return nameCard;
    }

    public long getPublicId() {
        return publicId;
    }

    public String getPublicName() {
        return publicName;
    }

    public boolean isShareOut() {
        return shareOut;
    }

    public String getSourcePackage() {
        return sourcePackage;
    }

    public String getSummary() {
        return summary;
    }

    public byte[] getThumbBytes() {
        return thumbBytes;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public boolean isVCard() {
        return vCard;
    }
}
