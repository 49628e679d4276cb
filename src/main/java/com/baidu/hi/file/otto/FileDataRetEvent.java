/*
 * Event that carries the result of a file-data load: lists of file entries, albums and photos,
 * plus the load type, path, file type and data type. All fields are public and are set directly.
 */
package com.baidu.hi.file.otto;

import com.baidu.hi.BaseEvent;
import com.baidu.hi.entity.Album;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.entity.FileEntry;

import java.util.List;

public class FileDataRetEvent extends BaseEvent {
    /**
     * 普通文件列表
     */
    public List<FileEntry> fileList;
    /**
     * 相册列表
     */
    public List<Album> folderList;

    /**
     * 加载类型
     */
    public int loadType;

    /**
     * 普通文件路径
     */
    public String path;

    /**
     * 文件类型 {@link FileType}
     */
    public FileType fileType;

    /**
     * 数据类型
     */
    public int dataType;

    public List<Photo> photoList;
}
