package com.baidu.hi.entity;

// CORE-DATA skeleton
public class VideoEntity {

    public int networkType;
    public String videoKey;
    public String thumbName;
    public int thumbWidth;
    public int thumbHeight;
    public int videoStatus;
    public long videoSize;
    public long duration;
    public String fileName;
    public String filePath;
    public String extension;
    public String fid;
    public String localPath;
    public String videoName;
    public String videoMd5;
    public String thumbKey;
    public String videoFileName;
    public String snapshotNameA;
    public String snapshotNameB;
    public String videoFileNameAlt;
    public String compressedPath;
    public String md5;
    public int uploadStatus;
    public String videoPath;
    public int downloadState;

    public int getNetworkType() {
        return networkType;
    }
}
