/*
 * Plain mutable holder for optional parameters passed along when sending a message: photos, a
 * media type, text, a file status, a send mode, attachment paths, an OA task and a video entity.
 * Each setter only stores the reference it is given and each getter returns it, so arrays and
 * lists stay shared with the caller; no value is checked.
 */
package com.baidu.hi.common.message;

import com.baidu.hi.common.event.BaseListHolder;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.entity.VideoEntity;
import com.baidu.hi.task.models.OATask;

import java.util.List;

/**
 * 发送消息时携带的附加参数
 */
public class MsgExtraInfo extends BaseListHolder {
    /**
     * Stored and returned as the same array reference, so a caller changing the array changes what
     * this holder carries.
     */
    private Photo[] photos;
    /**
     * The int codes here and in fileStatus and sendMode are not interpreted in this class and are
     * 0 until set.
     */
    private int mediaType;
    private String text;
    private int fileStatus;
    private int sendMode;
    private List<String> attachmentPaths;
    private OATask oaTask;
    private VideoEntity videoEntity;

    public VideoEntity getVideoEntity() {
        return videoEntity;
    }

    public void setVideoEntity(VideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    public OATask getOaTask() {
        return oaTask;
    }

    public void setOaTask(OATask oaTask) {
        this.oaTask = oaTask;
    }

    public List<String> getAttachmentPaths() {
        return attachmentPaths;
    }

    public void setAttachmentPaths(List<String> attachmentPaths) {
        this.attachmentPaths = attachmentPaths;
    }

    public Photo[] getPhotos() {
        return photos;
    }

    public void setPhotos(Photo[] photos) {
        this.photos = photos;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public int getSendMode() {
        return sendMode;
    }

    public void setSendMode(int sendMode) {
        this.sendMode = sendMode;
    }
}
