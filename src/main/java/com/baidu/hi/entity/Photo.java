/*
 * Holds the state of one picture or video as public fields, built by one of four constructors that
 * fill different subsets.
 */
package com.baidu.hi.entity;

public class Photo {

    public String path;
    public boolean isChecked;
    public boolean isVideo;
    public long mediaId;
    public long duration;
    public long fileId;
    public String imagePath;
    public boolean isFullImage;
    public String uri;
    public ChatMessage messageChat;
    public boolean mine;
    public String url;
    public long photoId;
    public boolean fromCamera;
    public int selectedOrder;
    public long imageId;
    public String originalPath;
    public long oldImageId;
    public long id;
    public int selectOrder;
    public String dateTaken;
    public int orientation;
    public String type;

    public Photo() {
    }

    public Photo(String path) {
        this.path = path;
    }

    /**
     * Copies fifteen fields; fileId, mine, photoId, fromCamera, selectedOrder, selectOrder and
     * oldImageId keep their defaults in the copy, and messageChat is the same object, not a clone.
     */
    public Photo(Photo other) {
        this.id = other.id;
        this.path = other.path;
        this.originalPath = other.originalPath;
        this.uri = other.uri;
        this.url = other.url;
        this.type = other.type;
        this.isVideo = other.isVideo;
        this.duration = other.duration;
        this.isChecked = other.isChecked;
        this.isFullImage = other.isFullImage;
        this.mediaId = other.mediaId;
        this.imageId = other.imageId;
        this.dateTaken = other.dateTaken;
        this.orientation = other.orientation;
        this.messageChat = other.messageChat;
    }

    public Photo(String path, int orientation, boolean isVideo, ChatMessage messageChat) {
        this.path = path;
        // uri gets the same string as path, so for a photo built here the two are equal until one
        // is changed.
        this.uri = path;
        this.orientation = orientation;
        this.isVideo = isVideo;
        this.messageChat = messageChat;
    }
}
