/*
 * Each load method builds a FileDataRetEvent and hands it to post, which moves onto the main
 * Looper through one shared Handler before putting the event on the application event bus. Only
 * loadRootList builds its list on the calling thread; the rest query the file system or
 * MediaStoreQuery on TaskExecutor. Media results travel in photoList, album folders in folderList
 * and directory listings in fileList, so subscribers must check loadType, path and dataType to
 * tell replies apart.
 */
package com.baidu.hi.file.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.hi.HiApplication;
import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.Photo;
import com.baidu.hi.file.bos.FileType;
import com.baidu.hi.file.bos.FileTypeMatcher;
import com.baidu.hi.file.entity.FileEntry;
import com.baidu.hi.file.otto.FileDataRetEvent;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.MediaStoreQuery;
import com.baidu.hi.utils.TaskExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads file lists off the main thread and posts each as a FileDataRetEvent on the main thread.
 * loadType 102 is a folder (by path), 101 an album (by id); dataType 202 pictures, 201 videos.
 */
public class FileDataLoader {
    /**
     * Static and bound to the main Looper, so events reach subscribers on the main thread
     * whichever thread built them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The chooser's root places, in the order MainFileFragment expects: downloads, albums, phone
     * memory, SD card.
     */
    public void loadRootList(Context context) {
        List<FileEntry> list = new ArrayList<>();
        String[] names = {"Downloads", "Albums", "Phone", "SD card"};
        // Phone and SD card both point at Constant.DEFAULT_PATH, so those entries differ only by
        // name and position; names and paths are read in parallel and must stay the same length.
        String[] paths = {Constant.FILE_DOWNLOAD_DIR, "virtual_album", Constant.DEFAULT_PATH, Constant.DEFAULT_PATH};
        for (int i = 0; i < names.length; i++) {
            FileEntry entry = new FileEntry();
            entry.fileName = names[i];
            entry.filePath = paths[i];
            entry.isFolder = true;
            entry.fileType = FileType.FOLDER;
            entry.iconResId = FileUtil.getFileIconResId(FileType.FOLDER);
            list.add(entry);
        }
        FileDataRetEvent event = new FileDataRetEvent();
        event.loadType = 102;
        // The root list carries "*" as its path where folder listings carry the directory they
        // read.
        event.path = "*";
        event.fileList = list;
        // Although built synchronously, the event is delivered later through the main-thread
        // Handler, never inside this call.
        post(event);
    }

    public void loadAlbumFolders(final Context context) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FileDataRetEvent event = new FileDataRetEvent();
                // Album folders go in folderList, leaving fileList unset.
                event.loadType = 101;
                event.folderList = MediaStoreQuery.getInstance().getAlbumList(context, 0);
                post(event);
            }
        });
    }

    /**
     * The folders and files directly in path, folders first; with a fileType other than ALL only
     * the files of that type.
     */
    public void loadFiles(final String path, final FileType fileType) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<FileEntry> folders = new ArrayList<>();
                List<FileEntry> files = new ArrayList<>();
                // listFiles returns null for a missing path, a non-directory or an unreadable one;
                // an event with an empty list is then posted anyway.
                File[] children = new File(path).listFiles();
                if (children != null) {
                    // File.compareTo orders by path, so within one directory by name,
                    // case-sensitively on Android.
                    Arrays.sort(children);
                    for (File child : children) {
                        // Hidden entries, which are dot-prefixed names on Android, are skipped
                        // under every filter.
                        if (child.isHidden()) {
                            continue;
                        }
                        FileEntry entry = new FileEntry();
                        entry.filePath = child.getAbsolutePath();
                        entry.fileName = child.getName();
                        entry.createTime = child.lastModified();
                        entry.isFolder = child.isDirectory();
                        // The file type comes only from the name's extension, not from the
                        // contents.
                        entry.fileType = entry.isFolder ? FileType.FOLDER
                                : FileTypeMatcher.getFileType(FileUtil.getExtension(child.getName()));
                        entry.fileSize = entry.isFolder ? 0 : child.length();
                        entry.iconResId = FileUtil.getFileIconResId(entry.fileType);
                        // A null fileType acts like ALL; any other filter drops folders entirely.
                        // Example: with a/, b.txt and c.jpg, ALL gives [a, b.txt, c.jpg], while
                        // the type of c.jpg gives [c.jpg].
                        if (entry.isFolder) {
                            if (fileType == null || fileType == FileType.ALL) {
                                folders.add(entry);
                            }
                        } else if (fileType == null || fileType == FileType.ALL || fileType == entry.fileType) {
                            files.add(entry);
                        }
                    }
                }
                // Files are appended after folders, so the folders list becomes the result, each
                // group in sorted order.
                folders.addAll(files);
                FileDataRetEvent event = new FileDataRetEvent();
                event.loadType = 102;
                event.path = path;
                event.fileType = fileType;
                event.fileList = folders;
                post(event);
            }
        });
    }

    public void loadVideoFolder(final Context context) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // All videos are posted as an album load with id "0" and dataType 201.
                postPhotos(101, "0", 201, MediaStoreQuery.getInstance().getAllVideos(context));
            }
        });
    }

    public void loadFolder(final Context context, final long folderId) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The bucket id doubles as the event path, as a decimal string.
                postPhotos(101, String.valueOf(folderId), 202, MediaStoreQuery.getInstance().getPhotosInBucket(context, folderId));
            }
        });
    }

    public void loadPictures(final Context context, final String path) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Pictures under a path prefix are a folder load (102) with dataType 202;
                // loadVideos mirrors this with 201.
                postPhotos(102, path, 202, MediaStoreQuery.getInstance().getPhotosWithPathPrefix(context, path));
            }
        });
    }

    public void loadVideos(final Context context, final String path) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                postPhotos(102, path, 201, MediaStoreQuery.getInstance().getVideosWithPathPrefix(context, path));
            }
        });
    }

    /**
     * Only the photoList slot is filled; fileList and folderList stay unset.
     */
    private void postPhotos(int loadType, String path, int dataType, List<Photo> photos) {
        FileDataRetEvent event = new FileDataRetEvent();
        event.loadType = loadType;
        event.path = path;
        event.dataType = dataType;
        event.photoList = photos;
        post(event);
    }

    private static void post(final FileDataRetEvent event) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread with the same event object that was built, not a
                // copy.
                HiApplication.getEventBus().post(event);
            }
        });
    }
}
