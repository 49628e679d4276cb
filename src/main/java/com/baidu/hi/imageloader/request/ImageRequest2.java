package com.baidu.hi.imageloader.request;

/**
 * Which image to fetch from the image server: its name (md5 key), whether to download it when
 * missing locally, its kind (imageType: 1 original, 2 thumbnail, 3 sticker, 4 head icon, 5 video
 * snapshot, 6 local thumbnail) and the user or group it belongs to.
 */
public class ImageRequest2 {
    public final String imageName;
    public final boolean download;
    public final int imageType;
    public final long targetId;

    public ImageRequest2(String imageName, boolean download, int imageType, long targetId) {
        this.imageName = imageName;
        this.download = download;
        this.imageType = imageType;
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return "ImageRequest2{" + imageName + ", type=" + imageType + ", target=" + targetId + "}";
    }
}
