package com.baidu.hi.file.entity;

import com.baidu.hi.file.bos.FileType;

/**
 * A row of a file list: a local file or folder, or one of the chooser's root places.
 */
public class FileEntry {
    public String filePath;
    public String fileName;
    public long fileSize;
    public FileType fileType;
    public long createTime;
    public int iconResId;
    public boolean isFolder;
    public boolean isSelected;

    public String getFileName() {
        return fileName;
    }
}
